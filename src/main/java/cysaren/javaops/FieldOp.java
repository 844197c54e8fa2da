package cysaren.javaops;

import cysaren.metajava.Field;

/**
 * An op that reads or writes a field.
 */
public interface FieldOp {
   Field getField();
}
