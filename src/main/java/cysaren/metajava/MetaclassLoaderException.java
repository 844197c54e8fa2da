package cysaren.metajava;

import cysaren.compiler.CompilationException;

/**
 * A class, or something it names, could not be loaded or resolved. This is a checked compilation
 * failure; tools print it with its default toString.
 */
public class MetaclassLoaderException extends CompilationException {

    public MetaclassLoaderException(String message) {
        super(message);
    }
}
