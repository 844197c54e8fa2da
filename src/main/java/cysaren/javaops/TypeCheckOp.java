package cysaren.javaops;

import cysaren.metajava.ReferenceType;
import cysaren.ssakit.Value;

/**
 * An op that can use the fact that a source is known to have a type.
 */
public interface TypeCheckOp {
   void valueHasType(Value input, ReferenceType type);
}
