/*
 * The tests check how CompilerOptions takes its values: from system properties through main, from
 * a Properties object under a prefix, and from setOption, including a warning for an unknown name
 * and an error for a bad boolean.
 */
package cysaren.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class CompilerOptionsTest {

    /** main reads the cysaren.compiler.* system properties and prints the options. */
    @Test
    public void mainPrintsTheValuesOfTheProperties() {
        // The properties are set before main runs, because main reads them when it is called.
        System.setProperty("cysaren.compiler.inliningThreshold", "10");
        System.setProperty("cysaren.compiler.debugNames", "off");
        // The original stream is kept so the finally block can restore it, whatever main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true));
            CompilerOptions.main(new String[0]);
        } finally {
            System.setOut(out);
            // Clearing the properties keeps them from leaking into other tests in the same JVM.
            System.clearProperty("cysaren.compiler.inliningThreshold");
            System.clearProperty("cysaren.compiler.debugNames");
        }
        String printed = buffer.toString();
        assertTrue(printed, printed.contains("inliningThreshold = 10,"));
        // The property is named debugNames, but it is printed as useDebugNames, and "off" is read
        // as false.
        assertTrue(printed, printed.contains("useDebugNames = false,"));
        // No optimization-level property is set, so 1 is the value main prints without one.
        assertTrue(printed, printed.contains("optimizationLevel = 1,"));
    }

    /** Only names under the prefix and its dot count; an unknown one warns and is skipped. */
    @Test
    public void unknownNamesWarnAndOtherPrefixesAreIgnored() {
        Properties properties = new Properties();
        properties.setProperty("cysaren.compiler.noSuchOption", "1");
        // This name shares the text of the prefix but not the dot after it, so it is neither
        // applied nor warned about.
        properties.setProperty("cysaren.compilerX.maximumDepth", "7");
        properties.setProperty("cysaren.compiler.maximumDepth", "500");
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CompilerOptions options;
        try {
            System.setErr(new PrintStream(buffer, true));
            options = new CompilerOptions(properties, "cysaren.compiler");
        } finally {
            System.setErr(err);
        }
        assertEquals(500, options.getMaximumDepth());
        // Exactly one warning line is expected, for the unknown name only; carriage returns are
        // stripped so the check holds on any line separator.
        assertEquals("warning: unknown compiler option: noSuchOption = 1\n",
                     buffer.toString().replace("\r", ""));
    }

    @Test
    public void aBadBooleanFailsWithInternalCompilerError() {
        CompilerOptions options = new CompilerOptions();
        // "No" is accepted and read as false.
        options.setOption("staticInlining", "No");
        assertEquals(false, options.useStaticInlining());
        try {
            options.setOption("debugNames", "maybe");
            // This line is reached only if setOption fails to throw.
            fail();
        } catch (InternalCompilerError e) {
            assertEquals("illegal boolean value: maybe", e.getMessage());
        }
    }
}
