/*
 * Runs the test programs through their main methods and checks what they print, and the exit
 * status of those run in their own JVM. inProcess invokes main by reflection with System.out
 * redirected into a buffer. subprocess starts a fresh java with this test's class path, for
 * programs that exhaust memory or whose exit status is checked.
 */
package cysaren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs each test program to its end and checks how it ends.
 */
public class ProgramsTest {

    @Test
    public void wPrintsItsFourLines() throws Exception {
        assertEquals(Arrays.asList("tests", "Here is the result 45.0", "Calling findIndex",
                "Calling addValue"), Arrays.asList(inProcess(W.class).split("\n")));
    }

    @Test
    public void mathTestPrintsEveryComparison() throws Exception {
        List<String> lines = Arrays.asList(inProcess(MathTest.class).split("\n"));
        // 28812 is the exact number of lines MathTest prints, so any comparison added or lost
        // changes it.
        assertEquals(28812, lines.size());
        assertTrue(lines.contains("(NaN != NaN) = true"));
        assertTrue(lines.contains("!(NaN < 1.0) = true"));
        assertTrue(lines.contains("(-0.0 == 0.0) = true"));
        assertTrue(lines.contains("(-Infinity < 4.9E-324) = true"));
    }

    @Test
    public void unicodeIOEndsWithItsTime() throws Exception {
        // With the arguments 2 and 10, the output is a single timing line.
        assertTrue(inProcess(UnicodeIO.class, "2", "10").matches("\\d+ msec\n"));
    }

    /** Every check passes but those of Y.func and Y.dunc, whose expected computation is unknown. */
    @Test
    public void zPrintsNoErrorButFuncAndDunc() throws Exception {
        String out = inProcess(Z.class);
        assertTrue(out.contains("Starting Z.java/main()"));
        String[] lines = out.split("\n");
        assertTrue(lines[lines.length - 1].startsWith("Time required: "));
        // Only lines for func and dunc, numbered 1 to 5, may report an error.
        for (String line : lines)
            assertFalse(line, line.startsWith("Error:") && !line.matches("Error: [fd]unc[1-5] .*"));
    }

    @Test
    public void bigArrayAndMemoryRunOutOfMemory() throws Exception {
        // A separate JVM with a 32 MB heap lets these programs run out of memory without touching
        // the test's own heap. They must still exit with status 0.
        assertEquals("Memory exceeded\n", subprocess(0, "-Xmx32m", "cysaren.tests.BigArray"));
        assertTrue(subprocess(0, "-Xmx32m", "cysaren.tests.Memory")
                .matches("Object allocation count \\d+\n"));
    }

    /** Done! comes only after the whole search, which finds fewer solutions than the limit. */
    @Test
    public void pentosEndsWithDone() throws Exception {
        String out = subprocess(0, "cysaren.tests.Pentos", "100000");
        assertTrue(out.startsWith("Starting puzzle...\n"));
        assertTrue(out.endsWith("Done!\n"));
    }

    @Test
    public void pentoStopsAtItsTwoHundredthSolution() throws Exception {
        // pento exits with status 1 after its 199th solution and before a 200th.
        String out = subprocess(1, "cysaren.tests.pento");
        assertTrue(out.contains("Solution #199 "));
        assertFalse(out.contains("Solution #200 "));
    }

    private static String inProcess(Class<?> program, String... args) throws Exception {
        Method main = program.getMethod("main", String[].class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            // The cast passes args as main's single String[] argument instead of spreading it as
            // varargs.
            main.invoke(null, (Object) args);
        } finally {
            // Restored in finally, so a program that throws does not leave System.out captured.
            System.setOut(out);
        }
        // Line endings are normalised, so the expectations also hold on Windows.
        return bytes.toString().replace("\r\n", "\n");
    }

    private static String subprocess(int status, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // All output is read before waitFor, so a child that fills the pipe cannot block while the
        // test waits for it.
        String out = new String(process.getInputStream().readAllBytes()).replace("\r\n", "\n");
        assertEquals(status, process.waitFor());
        return out;
    }
}
