package cysaren.metajava;

/**
 * The opcodes a classic VM writes over resolved instructions. Its implementers write them
 * as literals, so it declares none.
 */
public interface QuickOpcode {
}
