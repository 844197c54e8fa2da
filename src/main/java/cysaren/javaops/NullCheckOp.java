package cysaren.javaops;

import cysaren.ssakit.Value;

/**
 * An op that can use the fact that one of its sources is or is not null.
 */
public interface NullCheckOp {
   void valueIsNull(Value value);

   void valueIsNotNull(Value value);
}
