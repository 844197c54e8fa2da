package cysaren.metajava;

/**
 * One entry of a method's exception table.
 */
public interface ExceptionHandler {

    int getStartPC();

    /**
     * The end of the covered range, exclusive.
     */
    int getEndPC();

    int getHandlerPC();

    /**
     * The pool index of the caught class; 0 catches everything.
     */
    int getExceptionIndex();

    /**
     * The caught class, looked up in definer's pool; java.lang.Throwable for index 0.
     */
    Metaclass getException(Metaclass definer) throws MetaclassLoaderException;

    boolean catchesAllExceptions();
}
