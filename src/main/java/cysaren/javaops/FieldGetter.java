package cysaren.javaops;

/**
 * A field read; it may be marked pure once the field is known not to change.
 */
public interface FieldGetter extends FieldOp {
   boolean isPure();

   void setPure();
}
