package cysaren.javaops;

import java.util.Hashtable;

import cysaren.ssakit.Value;

/**
 * An op that reads an object through its handle, on machines that use handles.
 */
public interface UsesHandles {
   void insertHandleDereferencing(Hashtable handleTable, boolean retain);

   void setHandle(Value handle);
}
