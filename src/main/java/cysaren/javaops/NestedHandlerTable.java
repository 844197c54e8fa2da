package cysaren.javaops;

import cysaren.metajava.Code;
import cysaren.metajava.MetaclassLoaderException;

/**
 * The handlers of an inlined method.  Outside them, the handlers of the
 * calling method at the call's pc apply.
 */
class NestedHandlerTable extends HandlerTable {
   NestedHandlerTable(BytecodeConverter converter, Code code, HandlerTable outer, int pc)
      throws MetaclassLoaderException
   {
      super(converter, code);
      this.outer = outer;
      this.pc = pc;
   }

   Handler getOuterHandler() { return outer.getHandler(pc); }

   Handler getOuterCatchingHandler() { return outer.getCatchingHandler(pc); }

   private final HandlerTable outer;
   private final int pc;
}
