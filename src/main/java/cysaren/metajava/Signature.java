package cysaren.metajava;

/**
 * Characters of field and method descriptors. Its implementers write them as literals, so
 * it declares none.
 */
public interface Signature {
}
