package cysaren.metajava;

/**
 * Anything a compiled method may refer to: a class or one of its members.
 */
public interface Metaobject {

    String getName();

    /**
     * The class itself for a class; the declaring class for a member.
     */
    Metaclass getDefiningClass();

    /**
     * The class name for a class; "Definer.name" for a member.
     */
    String getQualifiedName();

    /**
     * The access level as error messages print it: "public" or "package" for classes;
     * "private ", "protected ", "public " or "package" for members.
     */
    String accessLevel();

    boolean isFinal();

    boolean isAbstract();
}
