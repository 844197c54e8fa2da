package cysaren.metajava;

/**
 * The leading items of a class file (magic and version). Its implementers write them as
 * literals, so it declares none.
 */
public interface Magic {
}
