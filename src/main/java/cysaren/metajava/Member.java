package cysaren.metajava;

/**
 * A field or method of a class. The tests are those of the class-file access_flags.
 */
public interface Member extends Metaobject {

    boolean isStatic();

    boolean isPrivate();

    boolean isSynchronized();

    boolean isVolatile();

    boolean isTransient();

    boolean isNative();

    /**
     * The access keyword followed by a space, or "" for package access, as a declaration prints
     * it.
     */
    String accessibility();
}
