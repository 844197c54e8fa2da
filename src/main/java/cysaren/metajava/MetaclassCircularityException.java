package cysaren.metajava;

/**
 * Loading a class asked again for a class that is still being loaded, as when a class is its own
 * superclass.
 */
public class MetaclassCircularityException extends MetaclassLoaderException {

    public MetaclassCircularityException(String className) {
        super(className);
    }
}
