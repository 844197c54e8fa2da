package cysaren.metajava;

/**
 * Class-file access_flags. Its implementers write the bits as literals, so it declares
 * none.
 */
public interface Flag {
}
