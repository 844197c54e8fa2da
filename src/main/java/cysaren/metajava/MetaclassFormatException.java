package cysaren.metajava;

/**
 * A malformed class file or type descriptor, or a class that is not where its name says.
 */
public class MetaclassFormatException extends MetaclassLoaderException {

    /**
     * The message is empty when only the fact of the bad format is known.
     */
    public MetaclassFormatException() {
        super("");
    }

    public MetaclassFormatException(String message) {
        super(message);
    }
}
