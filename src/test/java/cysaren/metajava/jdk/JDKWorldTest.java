/*
 * Loads classes through JDKWorld.SYSTEM_WORLD and checks the metaclass view against their class
 * files. The inputs.jdk classes are in the old 45.3 format and the JDK classes are current. Tests
 * query constant-pool entries by tag, resolve member references to their declaring classes, look
 * methods up by name and descriptor, read code and exception tables, and compare method-table
 * indices. findTag locates pool entries, so several tests depend on the first match of a tag.
 */
package cysaren.metajava.jdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import org.junit.Test;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.ArrayType;
import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.MetajavaInputs;
import cysaren.metajava.Method;

/**
 * The JDK world on the running VM: inputs.jdk classes (class-file 45.3) and JDK classes (61).
 */
public class JDKWorldTest {

    private static JDKMetaclass load(String name) throws MetaclassLoaderException {
        return (JDKMetaclass)JDKWorld.SYSTEM_WORLD.loadClass(name);
    }

    private static int findTag(Metaclass c, int tag) throws MetaclassLoaderException {
        // Index 0 of a class-file constant pool is unused, so the scan starts at 1 and returns the
        // first match.
        for (int i = 1; i < c.getConstantPoolSize(); i++)
            if (c.getConstantTag(i) == tag) return i;
        throw new AssertionError("no tag " + tag + " in " + c);
    }

    @Test
    public void mainPrintsClassesAndGoesOnAfterUnknownName() throws Exception {
        // The unknown name sits between two good ones, so its exception must be printed and the
        // run must go on to Derived.
        String out = MetajavaInputs.run(JDKWorld::main, "java.util.Stack", "no.such.Klass", "inputs.jdk.Derived");
        assertTrue(out, out.contains("class java.util.Stack\n  extends java.util.Vector"));
        assertTrue(out, out.contains("invokevirtual java.util.Vector.addElement(java.lang.Object)"));
        assertTrue(out, out.contains("no.such.Klass: cysaren.metajava.MetaclassLoaderException"));
        assertTrue(out, out.contains("class inputs.jdk.Derived"));
        assertTrue(out, out.contains("ldc2_w 1234567890123"));
        assertTrue(out, out.contains("getfield int inputs.jdk.Base.a"));
    }

    @Test
    public void constantPoolQueriesCheckTheirTags() throws Exception {
        JDKMetaclass c = load("inputs.jdk.Derived");
        // Tag 5 is a long constant in the class-file format.
        int l = findTag(c, 5);
        assertEquals(1234567890123L, c.getConstantLong(l));
        // A long takes two pool slots, and the second reads as tag 0.
        assertEquals(0, c.getConstantTag(l + 1));
        assertEquals(2.5f, c.getConstantFloat(findTag(c, 4)), 0);
        assertEquals(3.25, c.getConstantDouble(findTag(c, 6)), 0);
        int i = findTag(c, 3);
        assertEquals(100000, c.getConstantInt(i));
        assertEquals("derived", c.getConstantString(findTag(c, 8)));
        try {
            c.getConstantInt(l);
            fail();
        } catch (MetaclassFormatException e) {
            // The accessor checks the tag before reading: asking for an int (tag 3) at a long
            // entry names both tags.
            assertTrue(e.getMessage(), e.getMessage().contains("expected tag 3, got 5"));
        }
        try {
            c.getConstantString(i);
            fail();
        } catch (MetaclassLoaderException e) {
        }
        // The pool size is one past the last valid index, so this must be refused. The cast to
        // Metaclass calls the method through the interface type.
        try {
            ((Metaclass)c).getConstantTag(c.getConstantPoolSize());
            fail();
        } catch (MetaclassLoaderException e) {
        }
    }

    @Test
    public void memberReferencesResolveToTheDeclaringClass() throws Exception {
        // javac names the receiver's class; the member is found in a superclass.
        JDKMetaclass stack = load("java.util.Stack");
        JDKMetaclass vector = load("java.util.Vector");
        boolean found = false;
        // Tag 10 is a method reference; the matches are taken by descriptor, and each must resolve
        // to addElement defined in Vector rather than Stack.
        for (int i = 1; i < stack.getConstantPoolSize(); i++)
            if (stack.getConstantTag(i) == 10
                && stack.getConstantMethodSignature(i).equals("(Ljava/lang/Object;)V")) {
                Method m = stack.getConstantMethod(i);
                assertEquals("addElement", m.getName());
                assertSame(vector, m.getDefiningClass());
                found = true;
            }
        assertTrue(found);
        // Tag 9 is a field reference; modCount is referenced from Vector but declared in
        // AbstractList.
        for (int i = 1; i < vector.getConstantPoolSize(); i++)
            if (vector.getConstantTag(i) == 9 && vector.getConstantField(i).getName().equals("modCount"))
                assertSame(load("java.util.AbstractList"), vector.getConstantField(i).getDefiningClass());
        JDKMetaclass derived = load("inputs.jdk.Derived");
        // Tag 11 is an interface method reference; findTag takes the first one in Derived.
        assertEquals("name", derived.getConstantMethod(findTag(derived, 11)).getName());
    }

    @Test
    public void methodPoolIndexIsFoundPastEntriesThatDoNotResolve() throws Exception {
        // The VarHandle calls before AtomicBoolean.get name no declared method.
        JDKMetaclass c = load("java.util.concurrent.atomic.AtomicBoolean");
        Method get = c.getMethod("get", "()Z");
        // The pool index found for a method must map back to the very same Method object.
        assertSame(get, c.getConstantMethod(c.getMethodPoolIndex(get)));
    }

    @Test
    public void onlyObjectIsASupertypeOfEveryArrayType() throws Exception {
        ArrayType array = load("inputs.jdk.Base").getArrayType();
        assertTrue(load("java.lang.Object").isSupertype(array));
        assertFalse(load("inputs.jdk.Named").isSupertype(array));
    }

    @Test
    public void methodLookupByNameAndDescriptor() throws Exception {
        JDKMetaclass c = load("inputs.jdk.Base");
        assertEquals("(J)V", c.getMethod("add", "(J)V").getSignature());
        assertEquals("()Ljava/lang/String;", c.getMethod("name").getSignature());
        // The first case is a name-only lookup of add; index 0 must fail as ambiguous, and the
        // other two as not found.
        String[][] bad = { { "add", null }, { "add", "(D)V" }, { "absent", null } };
        for (int i = 0; i < bad.length; i++) {
            try {
                if (bad[i][1] == null) c.getMethod(bad[i][0]);
                else c.getMethod(bad[i][0], bad[i][1]);
                fail(bad[i][0]);
            } catch (MetaclassLoaderException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(i == 0 ? "ambiguous" : "can't find"));
            }
        }
    }

    @Test
    public void staticInitializerSlotIsHidden() throws Exception {
        JDKMetaclass c = load("inputs.jdk.Base");
        assertTrue(c.hasStaticInitializer());
        assertFalse(load("inputs.jdk.Derived").hasStaticInitializer());
        int slot = 0;
        while (!c.isStaticInitializer(slot)) slot++;
        try {
            c.getMethod(slot);
            fail();
        } catch (MetaclassLoaderException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("static initializer in slot " + slot));
        }
        int n = 0;
        for (Enumeration e = c.enumerateMethods(); e.hasMoreElements(); n++)
            assertFalse(((Method)e.nextElement()).getName().equals("<clinit>"));
        // Seven methods remain in Base once the static initializer is left out.
        assertEquals(7, n);
    }

    @Test
    public void codeAndExceptionTableComeFromTheClassFile() throws Exception {
        JDKMetaclass c = load("inputs.jdk.Derived");
        Code code = c.getMethod("careful").getCode();
        ExceptionHandler[] handlers = code.getExceptionHandlers();
        assertEquals(0x2b, code.getBytecodeU1(0));  // aload_1
        assertEquals("java.lang.RuntimeException", handlers[0].getException(c).getName());
        assertTrue(handlers[handlers.length - 1].catchesAllExceptions());
        // The last handler catches all exceptions, and getException maps it to the world's
        // Throwable class.
        assertSame(c.getWorld().getThrowableClass(), handlers[handlers.length - 1].getException(c));
        // Object.hashCode is native, so it has no code, and getCode gives null.
        assertNull(load("java.lang.Object").getMethod("hashCode").getCode());
    }

    @Test
    public void methodTableIndicesAreTheVMs() throws Exception {
        // An override takes the index of the method it overrides; a new method comes after them.
        int base = load("inputs.jdk.Base").getMethod("name").getMethodTableIndex();
        JDKMetaclass derived = load("inputs.jdk.Derived");
        assertEquals(base, derived.getMethod("name").getMethodTableIndex());
        assertTrue(derived.getMethod("sum").getMethodTableIndex() > base);
        try {
            // Asking for the method-table index of Base.total must throw InternalCompilerError.
            load("inputs.jdk.Base").getMethod("total").getMethodTableIndex();
            fail();
        } catch (InternalCompilerError e) {
        }
    }
}
