/*
 * The tests check how Type.union and the supertype and compatibility tests behave on a small class
 * tree built from Node. Each Node names a parent, and its isSupertype climbs the other type's
 * parents. A union of unrelated types becomes a flat UnionType, and a union with a common
 * supertype collapses to that supertype.
 */
package cysaren.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Type.union and the supertype rules, on a small class tree: Object > Throwable > {Error,
 * RuntimeException}, Object > String.
 */
public class TypeTest {

    private static class Node extends Type {
        private final String name;
        private final Node parent;

        Node(String name, Node parent) {
            this.name = name;
            this.parent = parent;
        }

        public boolean isSupertype(Type t) {
            // If the base test fails, the check recurses on t's parent, so
            // object.isSupertype(error) goes through throwable up to object.
            return super.isSupertype(t)
                || (t instanceof Node && ((Node) t).parent != null && isSupertype(((Node) t).parent));
        }

        public AllocationProxy getAllocationProxy(TargetMachine target) {
            // No test here calls this method.
            return null;
        }

        public String toString() {
            return name;
        }
    }

    private final Node object = new Node("Object", null);
    private final Node throwable = new Node("Throwable", object);
    private final Node error = new Node("Error", throwable);
    private final Node runtime = new Node("RuntimeException", throwable);
    private final Node string = new Node("String", object);

    @Test
    public void unionKeepsTheWiderTypeOrBuildsAFlatUnion() {
        // A union with null returns the receiver itself.
        assertSame(error, error.union(null));
        // Whichever side is the supertype is returned, in either order.
        assertSame(throwable, error.union(throwable));
        assertSame(throwable, throwable.union(error));

        Type unchecked = error.union(runtime);
        assertTrue(unchecked instanceof UnionType);
        assertEquals("(Error | RuntimeException)", unchecked.toString());
        // Adding a component that is already present returns the same union object.
        assertSame(unchecked, unchecked.union(runtime));
        // A supertype of every component absorbs the union.
        assertSame(throwable, unchecked.union(throwable));

        // (Error | RuntimeException) joined with String, then with (Error | String), stays flat
        // with three components in first-seen order, so String is at index 2.
        UnionType three = (UnionType) unchecked.union(string).union(error.union(string));
        assertEquals(3, three.getComponentCount());
        assertSame(string, three.getComponent(2));
    }

    @Test
    public void supertypeAndCompatibilityWithUnions() {
        Type unchecked = error.union(runtime);
        // A union is a supertype of each component but not of their common parent.
        assertTrue(unchecked.isSupertype(error));
        assertFalse(unchecked.isSupertype(throwable));
        assertTrue(throwable.isSupertype(unchecked));
        assertTrue(unchecked.isSubtype(object));
        assertFalse(string.isSupertype(unchecked));

        // Types are compatible when either one is a supertype of the other; the siblings Error and
        // RuntimeException are not.
        assertTrue(throwable.isCompatible(error));
        assertTrue(error.isCompatible(throwable));
        assertFalse(error.isCompatible(runtime));
        assertTrue(unchecked.isCompatible(runtime));
        assertTrue(runtime.isCompatible(unchecked));
        // String is unrelated to both components, so it is not compatible with the union.
        assertFalse(string.isCompatible(unchecked));
    }
}
