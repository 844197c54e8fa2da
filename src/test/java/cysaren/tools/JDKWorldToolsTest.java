/*
 * Runs each JDK-world tool through MetajavaInputs.run, which captures its output. Some lines are
 * checked against the running VM itself, such as the field offsets read through Unsafe. Others are
 * checked against fixed expectations for the inputs: code lengths, exposed fields, the superclass
 * list and the deferred-resolution flags. Where both worlds are compared, only the stable part of
 * each mismatch line is matched.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cysaren.metajava.MetajavaInputs.run;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import cysaren.metajava.Metaclass;
import cysaren.metajava.jdk.JDKWorld;

/**
 * The tools of the JDK world, on inputs.jdk classes (on the class path of both worlds) and a JDK
 * class. Offsets, sizes and indices are the running VM's, so the comparisons report differences.
 */
public class JDKWorldToolsTest {

    /**
     * Two input classes plus a JDK class, so each tool sees both kinds.
     */
    private static final String[] CLASSES = { "inputs.jdk.Base", "inputs.jdk.Derived", "java.util.Vector" };

    @Test
    public void printFieldOffsetsGivesTheVMsOffsets() throws Exception {
        String out = run(PrintFieldOffsets::main, CLASSES);
        // Unsafe's singleton is read by reflection to get the expected offsets of the same fields
        // the tool prints.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe)f.get(null);
        String[][] fields = { { "inputs.jdk.Base", "b" }, { "inputs.jdk.Derived", "next" },
                              { "java.util.Vector", "elementCount" } };
        for (int i = 0; i < fields.length; i++) {
            long offset = unsafe.objectFieldOffset(Class.forName(fields[i][0]).getDeclaredField(fields[i][1]));
            assertTrue(out, out.contains(fields[i][0] + "." + fields[i][1] + " " + offset + "\n"));
        }
        assertFalse(out, out.contains(".count "));
    }

    @Test
    public void printMethodSizesGivesCodeLengths() throws Exception {
        // main ends with System.exit, so the per-class printer it calls is run directly.
        Method print = PrintMethodSizes.class.getDeclaredMethod("printMethodSizes", Metaclass.class);
        // setAccessible lets the lambda call the method whatever its declared access.
        print.setAccessible(true);
        // The lambda stands in for main: it loads each argument in JDKWorld.SYSTEM_WORLD and
        // prints that class.
        String out = run(args -> {
            for (int i = 0; i < args.length; i++)
                print.invoke(null, JDKWorld.SYSTEM_WORLD.loadClass(args[i]));
        }, "inputs.jdk.Derived", "java.lang.Object");
        // Sizes are bytecode lengths, so Object's constructor counts 1. hashCode, a native method
        // with no bytecode, gets no line.
        assertTrue(out, out.contains("inputs.jdk.Derived.careful(int[]) 39\n"));
        assertTrue(out, out.contains("java.lang.Object.<init>() 1\n"));
        assertFalse(out, out.contains("hashCode"));
    }

    @Test
    public void printExposedMutableFieldsSkipsPrivateAndFinal() throws Exception {
        String out = run(PrintExposedMutableFields::main, CLASSES);
        assertTrue(out, out.startsWith("inputs.jdk.Base.a\ninputs.jdk.Base.b\ninputs.jdk.Base.c\ninputs.jdk.Base.count\n"));
        assertTrue(out, out.contains("java.util.Vector.elementData\n"));
        assertFalse(out, out.contains(".d\n") || out.contains("LABEL"));
    }

    @Test
    public void checkFieldOffsetsReportsTheVMAgainstJDK32() throws Exception {
        String out = run(CheckFieldOffsets::main, "inputs.jdk.Derived");
        // JDK32 packs fields in file order from 0, four bytes a word, eight for long and double.
        assertTrue(out, out.contains("inputs.jdk.Derived.e: offset mismatch (JDKWorld "));
        // Only the JDK32 side is fixed (20). The VM's offset for e depends on the running VM, so
        // only the message prefix is matched.
        assertTrue(out, out.contains(", StandaloneWorld(jdk32) 20)\n"));
    }

    @Test
    public void checkMethodTableReportsTheVMAgainstJDK32() throws Exception {
        // Derived's report opens with a line holding its name. Only Named's mismatch line is
        // matched in full.
        String out = run(CheckMethodTable::main, "inputs.jdk.Derived", "inputs.jdk.Named");
        assertTrue(out, out.startsWith("inputs.jdk.Derived\n"));
        // An interface method has no method table index in the VM.
        assertTrue(out, out.contains("inputs.jdk.Named.name(): method table mismatch (JDKWorld -1, StandaloneWorld(jdk32) 0)\n"));
    }

    @Test
    public void printSuperclassesAgreesOnTheInputs() throws Exception {
        String out = run(PrintSuperclasses::main, "inputs.jdk.Derived");
        // The list runs from the class up its superclass chain to Object, then adds the interface
        // it implements.
        assertEquals("inputs.jdk.Derived: inputs.jdk.Derived, inputs.jdk.Base, java.lang.Object, inputs.jdk.Named\n", out);
    }

    @Test
    public void printJDKClassInitializersComparesBothWorlds() throws Exception {
        String out = run(PrintJDKClassInitializers::main, "inputs.jdk.Derived", "inputs.jdk.Named");
        // Both worlds must agree: Derived needs deferred resolution and Named does not.
        assertEquals("inputs.jdk.Derived.requiresDeferredResolution() = true\n"
                     + "inputs.jdk.Named.requiresDeferredResolution() = false\n", out);
    }
}
