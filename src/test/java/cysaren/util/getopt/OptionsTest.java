/*
 * Exercises OptionParser through one shared parser holding integer, string, boolean and array
 * options. It covers long, abbreviated and short forms, and the reset to defaults on each parse.
 * It also checks that exact names win over prefixes, the exact text of each OptionError, and
 * InternalOptionError when a value is read with the wrong type.
 */
package cysaren.util.getopt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The parser as the tools set it up (Precompile's kinds of options).
 */
public class OptionsTest {

    /**
     * Only O, m and t have short letters. The two count- options share a prefix, so --count is
     * ambiguous. The array option gathers every occurrence.
     */
    private static final OptionParser PARSER = new OptionParser("Tool", "[OPTIONS...] CLASS...",
        new Option[] {
            new IntegerOption("optimization-level", 'O', 1, "set optimization level"),
            new StringOption("machine", 'm', null, "set target machine"),
            new BooleanOption("trace", 't', "print trace messages"),
            new BooleanOption("count-cycles", "count cycles per operation"),
            new BooleanOption("count-methods", "count cycles per method"),
            new ArrayOption("method", "compile given method only"),
        });

    @Test
    public void longAndShortFormsOfEachKind() {
        // Options and plain arguments interleave. --count-c is an unambiguous prefix, a
        // single-dash long name is accepted, and everything after -- is an argument, --trace
        // included.
        Options options = PARSER.parse(new String[] {
            "A", "--optimization-level=3", "-malpha", "--method", "main", "-t", "B",
            "--count-c", "-method", "<init>", "--", "--trace" });
        assertEquals(3, options.getIntegerValue("optimization-level"));
        assertEquals("alpha", options.getStringValue("machine"));
        assertTrue(options.getBooleanValue("trace"));
        assertTrue(options.getBooleanValue("count-cycles"));
        assertFalse(options.getBooleanValue("count-methods"));
        assertArrayEquals(new String[] { "main", "<init>" }, options.getArrayValue("method"));
        assertArrayEquals(new String[] { "A", "B", "--trace" }, options.getArguments());
    }

    /** Each parse starts from the defaults again; an exact name wins over longer ones. */
    @Test
    public void defaultsAreKeptPerParseAndExactNamesWin() {
        // Setting several options first shows that the shared parser carries nothing into the next
        // parse.
        PARSER.parse(new String[] { "-t", "--method=x", "-O", "2" });
        Options options = PARSER.parse(new String[0]);
        assertEquals(1, options.getIntegerValue("optimization-level"));
        assertFalse(options.getBooleanValue("trace"));
        // An array option never given reads as null, not as an empty array. The same holds for a
        // string option without a default.
        assertNull(options.getArrayValue("method"));
        assertNull(options.getStringValue("machine"));
        assertEquals(0, options.getArguments().length);

        // trace-all comes first, so the exact match for --trace must beat the first prefix match.
        OptionParser parser = new OptionParser("T", "", new Option[] {
            new BooleanOption("trace-all", "all"), new BooleanOption("trace", "some") });
        options = parser.parse(new String[] { "--trace" });
        assertTrue(options.getBooleanValue("trace"));
        assertFalse(options.getBooleanValue("trace-all"));
    }

    @Test
    public void userMistakesAreOptionErrors() {
        expectError(new String[] { "--nothing" }, "option --nothing not found");
        expectError(new String[] { "-z" }, "option -z not found");
        expectError(new String[] { "--count" },
                    "option --count is ambiguous (--count-cycles, --count-methods)");
        expectError(new String[] { "--machine" }, "option --machine requires a parameter");
        expectError(new String[] { "-O" }, "option -O requires a parameter");
        expectError(new String[] { "--trace=yes" }, "option --trace does not accept parameters");
        // Letters after a short boolean option count as its parameter, not as more flags.
        expectError(new String[] { "-tx" }, "option -t does not accept parameters");
        // Conversion errors name the option by its long name, whichever form was typed.
        expectError(new String[] { "-O", "two" }, "option --optimization-level: bad parameter value (two)");
    }

    @Test
    public void errorsPrintTheUsageAndProgramFaultsAreNotOptionErrors() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // printMessage writes the message, then a usage line built from the parser's program name
        // and synopsis.
        new OptionError(PARSER, "bad").printMessage(new PrintStream(buffer, true));
        assertEquals("bad\nusage: Tool [OPTIONS...] CLASS...\n", buffer.toString().replace("\r", ""));
        try {
            // Reading the string option machine as an integer is a program fault, so it raises
            // InternalOptionError rather than OptionError.
            PARSER.parse(new String[0]).getIntegerValue("machine");
            fail();
        } catch (InternalOptionError e) {
        }
    }

    private static void expectError(String[] arguments, String message) {
        try {
            PARSER.parse(arguments);
            fail(message);
        } catch (OptionError e) {
            assertEquals(message, e.getMessage());
        }
    }
}
