package cysaren.metajava;

/**
 * The JVM opcodes. Its implementers write them as literals, so it declares none.
 */
public interface Opcode {
}
