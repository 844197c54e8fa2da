/*
 * Represents one entry of a method's exception table, read as four unsigned shorts in class file
 * order: start, end, handler and catch-type index. The catch type is resolved to a Metaclass only
 * when getException is first called, and the result is then cached.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

final class StandaloneExceptionHandler implements ExceptionHandler {
    private static final String defaultException = "java.lang.Throwable";
    
    StandaloneExceptionHandler(DataInput stream) 
            throws MetaclassLoaderException, IOException {
        startPC = stream.readUnsignedShort();
        endPC = stream.readUnsignedShort();
        handlerPC = stream.readUnsignedShort();
        exceptionIndex = stream.readUnsignedShort();
        // The exception class is loaded lazily by getException.
    }
    
    private Metaclass exception = null;
    private int exceptionIndex;
    private int startPC;
    private int endPC;
    private int handlerPC;
    
    public int getExceptionIndex() { return exceptionIndex; }
    
    public Metaclass getException(Metaclass definer)
        throws MetaclassLoaderException {
        // Index 0 marks a handler that catches everything, so it resolves to java.lang.Throwable
        // through the definer's world. Any other index names a class constant in the definer's
        // pool. Whichever definer the first call passes fixes the cached result for all later
        // calls.
        if (exception == null) {
            exception = exceptionIndex == 0
                ? definer.getWorld().loadClass(defaultException)
                : (Metaclass)definer.getConstantClass(exceptionIndex);
	}
	return exception;
    }
    
    public boolean catchesAllExceptions() { return exceptionIndex == 0; }
        
    public int getStartPC() { return startPC; }
    
    public int getEndPC() { return endPC; }
    
    public int getHandlerPC() { return handlerPC; }
}
