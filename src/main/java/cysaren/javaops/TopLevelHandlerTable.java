/*
 * Handler table for a method's outermost level. The outer handler is a PropagatingHandler created
 * on first request and reused afterwards, and getOuterCatchingHandler always returns null.
 */
package cysaren.javaops;

import cysaren.metajava.Code;
import cysaren.metajava.MetaclassLoaderException;

class TopLevelHandlerTable extends HandlerTable {
   public TopLevelHandlerTable(MethodConverter converter, Code code)
      throws MetaclassLoaderException
   {
      super(converter, code);
      this.converter = converter;
   }

   Handler getOuterHandler() {
      if (outerHandler == null) {
         outerHandler = new PropagatingHandler(converter);
      }

      return outerHandler;
   }

   Handler getOuterCatchingHandler() { return null; }

   private final BytecodeConverter converter;
   private Handler outerHandler = null;
}
