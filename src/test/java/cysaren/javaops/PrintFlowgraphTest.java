/*
 * The test runs PrintFlowgraph as a separate java process, because the tool ends with System.exit.
 * It builds the command from the running JVM's launcher, module patches, library path and class
 * path, then drains the child's two output streams on their own threads before waiting for its
 * exit status. Each run is checked through its exit status, standard output and standard error,
 * for a flowgraph listing, for skipped native and abstract methods, for the default world, for
 * allocation timing and for a usage error.
 */
package cysaren.javaops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The job: cysaren.javaops.PrintFlowgraph on the methods of inputs.ops.Ops.  It ends with
 * System.exit, so it runs in a JVM of its own.
 */
public class PrintFlowgraphTest {
    /**
     * Same path as FrontEndTest, so the standalone world sees the same library and inputs.
     */
    private static final String CLASSPATH = FrontEndTest.OLDLIB + File.pathSeparator + FrontEndTest.INPUTS;

    /** Exit status, standard output and standard error of one run. */
    private static String[] run(String[] args) throws Exception {
        // A raw list, since ProcessBuilder takes any List of strings.
        List command = new ArrayList();
        // The same java launcher that runs this test starts the child.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The new JVM gets this one's stand-in of jdk.unsupported and its library path.
        for (Iterator i = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator(); i.hasNext();) {
            String arg = (String) i.next();
            // Only the --patch-module arguments of this JVM are passed on to the child.
            if (arg.startsWith("--patch-module"))
                command.add(arg);
        }
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        command.add("-cp");
        // INPUTS is appended so the default JDK world can load inputs.ops classes from the class
        // path.
        command.add(System.getProperty("java.class.path") + File.pathSeparator + FrontEndTest.INPUTS);
        command.add("cysaren.javaops.PrintFlowgraph");
        for (int i = 0; i < args.length; i++)
            command.add(args[i]);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectError(ProcessBuilder.Redirect.PIPE);
        Process process = builder.start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is read on its own thread while standard output is read here, so the
        // child cannot block on a full pipe.
        Thread errReader = copier(process.getErrorStream(), err);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // join returns once the child closes its standard output.
        copier(process.getInputStream(), out).join();
        errReader.join();
        // waitFor is called after both streams are drained; the status is returned as a string at
        // index 0.
        return new String[] { String.valueOf(process.waitFor()), out.toString(), err.toString() };
    }

    private static Thread copier(final InputStream in, final ByteArrayOutputStream out) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop; an exception also
                    // ends the copy silently.
                    for (int n; (n = in.read(buffer)) > 0;)
                        out.write(buffer, 0, n);
                } catch (Exception e) {
                }
            }
        };
        thread.start();
        return thread;
    }

    private static void contains(String text, String part) {
        // The failure message includes the whole text, so a mismatch shows what was printed.
        assertTrue(part + " in:\n" + text, text.indexOf(part) >= 0);
    }

    @Test
    public void printsFlowgraphs() throws Exception {
        String[] r = run(new String[] { "--standalone", "--classpath", CLASSPATH,
                                        "-l", "-w", "-p", "-d", "-c", "-t", "-D", "-e", "-L", "2", "-b", "byte",
                                        "-O", "1", "-i", "20", "inputs.ops.Ops",
                                        "intArith", "longArith", "floatArith", "doubleArith", "convert", "compare",
                                        "sum", "arrays", "fields", "calls", "casts", "tryFinally", "locked",
                                        "tableSwitch", "lookupSwitch", "thrower" });
        // Standard error is the message, so a nonzero exit shows the tool's own report.
        assertEquals(r[2], "0", r[0]);
        contains(r[1], "invokeinterface inputs.ops.Shape.area");
        contains(r[1], "MultiNewArray int");
        contains(r[1], "ret ");
        contains(r[1], "monitorenter");
        contains(r[1], "tableswitch");
        contains(r[1], "lookupswitch");
        contains(r[1], "; predecessors: ");
        contains(r[1], "# useSignature(inputs.ops.Shape)");
        contains(r[2], "bytecode conversion");

        // A method can be named by its descriptor, as arrays(I)I, to pick one signature.
        r = run(new String[] { "-s", "--classpath", CLASSPATH, "-O", "0", "inputs.ops.Ops",
                               "arrays(I)I", "nat" });
        assertEquals(r[2], "0", r[0]);
        contains(r[1], "newArray int[param0]");
        contains(r[2], "skipping native method");

        r = run(new String[] { "-s", "--classpath", CLASSPATH, "inputs.ops.Shape", "area" });
        contains(r[2], "skipping abstract method");

        // The JDK world is the default; it finds the class on the class path.
        r = run(new String[] { "inputs.ops.Ops", "intArith" });
        assertEquals(r[2], "0", r[0]);
        contains(r[1], "return ");

        // Allocation timing: the first memory timer calibrates the timers' own cost.
        r = run(new String[] { "-a", "inputs.ops.Ops", "intArith" });
        assertEquals(r[2], "0", r[0]);
        contains(r[2], "memory allocation");

        r = run(new String[] { "inputs.ops.Ops" });
        // With no method named, the tool exits with status 1 and prints its usage.
        assertEquals("1", r[0]);
        contains(r[2], "CLASS METHOD");
    }
}
