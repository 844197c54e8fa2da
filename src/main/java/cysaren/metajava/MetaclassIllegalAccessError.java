/*
 * Exception raised when a method's use of a metaobject breaks that metaobject's access level. Its
 * message joins the accessor's qualified name, the target's qualified name and its accessLevel().
 */
package cysaren.metajava;

public class MetaclassIllegalAccessError extends MetaclassLoaderException {

    private final Method accessor;
    
    private final Metaobject metaobject;


    public MetaclassIllegalAccessError(Method accessor, Metaobject metaobject) {
        super(accessor.getQualifiedName() + ": use of " + metaobject.getQualifiedName() + " violates " + metaobject.accessLevel() + " access");
        this.accessor = accessor;
        this.metaobject = metaobject;
    }
}
