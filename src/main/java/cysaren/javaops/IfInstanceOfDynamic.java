package cysaren.javaops;

import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

/**
 * Branches to the then node if object is an instance of the class value.
 */
public class IfInstanceOfDynamic extends IfCompare {
    public IfInstanceOfDynamic(Value object, Value elementClass, Node thenNode, Node elseNode) {
        super(INSTANCE_OF, object, elementClass, thenNode, elseNode);
    }
}
