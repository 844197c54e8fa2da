/*
 * Drives the x86 tools through their main methods with standard output captured. A class-wide
 * setup precompiles Arith and Switches into a temporary cache directory. Each test then dumps
 * entries from that cache with CodeStreamDumper, lists methods with MethodDumper, or precompiles
 * further classes into subdirectories of it. The class path comes from the cysaren.test.oldlib and
 * cysaren.test.inputs system properties, so the build must set them.
 */
package cysaren.machinecode.intel86;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import cysaren.tools.CodeStreamDumper;
import cysaren.tools.MethodDumper;
import cysaren.tools.Precompile;

/**
 * The x86 jobs through the tools' own main methods, on the inputs.gen classes.
 */
public class Intel86ToolsTest {

    private static String classpath;
    private static File cache;

    @BeforeClass
    public static void precompile() throws Exception {
        classpath = System.getProperty("cysaren.test.oldlib") + File.pathSeparator
            + System.getProperty("cysaren.test.inputs");
        // createTempFile only reserves a unique name; the file is deleted so the precompiler can
        // use the path as its output directory.
        cache = File.createTempFile("intel86", "");
        cache.delete();
        run(new Runnable() {
            public void run() {
                // Every later dump reads files this run writes, named class/method-descriptor
                // under cache, so the tests depend on this setup.
                main("precompile", new String[] { "--machine", "intel86", "--standalone", "-c", classpath,
                    "-D", cache.getPath(), "inputs.gen.Arith", "inputs.gen.Switches" });
            }
        });
    }

    /** Standard output of r. */
    private static String run(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    /**
     * Dispatches by name: precompile and dumper pick their tools, and any other name falls to
     * MethodDumper.
     */
    private static void main(String tool, String[] args) {
        try {
            if (tool.equals("precompile"))
                Precompile.main(args);
            else if (tool.equals("dumper"))
                CodeStreamDumper.main(args);
            else
                MethodDumper.main(args);
        } catch (Exception e) {
            // Checked exceptions are wrapped so the call can sit inside a Runnable passed to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * A null option leaves the flag out entirely rather than passing an empty argument.
     */
    private static String dump(final String option, String file) {
        final String path = new File(cache, file).getPath();
        return run(new Runnable() {
            public void run() {
                main("dumper", option == null ? new String[] { "-c", classpath, path }
                     : new String[] { option, "-c", classpath, path });
            }
        });
    }

    @Test
    public void precompiledLongMultiplyCallsItsHelper() {
        String listing = dump(null, "inputs.gen.Arith/lmul(JJ)J");
        assertTrue(listing, listing.contains("// architecture is 86"));
        assertTrue(listing, listing.contains("call __redshift_multiply_long"));
        // Four argument words and the ExecEnv are popped by the callee.
        assertTrue(listing, listing.contains("ret 20"));
    }

    @Test
    public void dumperAnnotatesPairingAndMicroOps() {
        // The same method is dumped twice, once with -5 and once with -6, to check the pairing and
        // micro-op annotation columns.
        String pairing = dump("-5", "inputs.gen.Switches/table(I)I");
        assertTrue(pairing, pairing.contains("[uv]   pushl ebp"));
        String uops = dump("-6", "inputs.gen.Switches/table(I)I");
        assertTrue(uops, uops.contains("?         pushl ebp"));
    }

    /** Immediates after an address with SIB byte and displacement, and with high bytes set. */
    @Test
    public void dumperReadsImmediatesWhole() throws Exception {
        Intel86CodeStream cs = Intel86CodeStreamTest.newStream();
        // Opcode 0x6b takes an 8-bit immediate after the operand. With ESP as base the operand
        // needs a ModR/M byte, a SIB byte and a one-byte displacement, so the immediate is byte 4
        // and the instruction ends at byte 5.
        cs.op_rm(0x6b, 0, Intel86CodeStreamTest.ESP, 8); // imul $-3, 8(%esp), %eax
        cs.appendByte(-3);
        cs.gen_pushImm(100000);
        cs.gen_ret(0);
        cs.close();
        // The stream's bytes are written into the cache under the Arith directory, so the dumper
        // reads them like a precompiled method.
        FileOutputStream out = new FileOutputStream(new File(cache, "inputs.gen.Arith/imul"));
        out.write(cs.getBytes());
        out.close();
        String listing = dump(null, "inputs.gen.Arith/imul");
        assertTrue(listing, listing.contains("imul $-3, eax, (esp+8)"));
        // The push starts at offset 5, right after the 5-byte imul; 100000 is 186a0 in hex, so the
        // dumper must have read all four immediate bytes.
        assertTrue(listing, listing.contains(" 5   push $186a0"));
    }

    @Test
    public void methodDumperListsDoubleArithmetic() {
        String listing = run(new Runnable() {
            public void run() {
                main("methods", new String[] { "-c", classpath, "intel86", "inputs.gen.Arith", "dmix" });
            }
        });
        assertTrue(listing, listing.contains("fmull"));
        assertTrue(listing, listing.contains("fildl"));
        assertTrue(listing, !listing.contains("Unknown FP"));
    }

    /**
     * With extended precision the two double locals of dmix live on the x87 stack: the prologue
     * pushes them, and the return drops both under the result.
     */
    @Test
    public void extendedPrecisionKeepsLocalsOnTheX87Stack() {
        String listing = run(new Runnable() {
            public void run() {
                main("methods", new String[] { "-x", "-c", classpath, "intel86", "inputs.gen.Arith", "dmix" });
            }
        });
        // (?s) lets .* cross lines; the \d+ between the two instructions skips the offset column
        // of the second line.
        assertTrue(listing, listing.matches("(?s).*fldz\\s+\\d+\\s+fldz.*"));
        assertTrue(listing, listing.contains("fsub st, st(1)"));
        assertTrue(listing, listing.matches("(?s).*fstp st\\(1\\)\\s+\\d+\\s+fstp st\\(1\\)\\s+\\d+\\s+popl edi.*"));
    }

    @Test
    public void precompilesForThisMachineInBothWorlds() {
        final File jdk = new File(cache, "jdk");
        final File standalone = new File(cache, "standalone");
        run(new Runnable() {
            public void run() {
                // Without -c and -s the class comes from the running VM; the second run uses the
                // standalone world with the test class path. Both must produce the same method
                // file name.
                main("precompile", new String[] { "-D", jdk.getPath(), "inputs.gen.Loop" });
                main("precompile", new String[] { "-s", "-c", classpath, "-D", standalone.getPath(),
                    "inputs.gen.Loop" });
            }
        });
        assertTrue(new File(jdk, "inputs.gen.Loop/sum(I)I").isFile());
        assertTrue(new File(standalone, "inputs.gen.Loop/sum(I)I").isFile());
    }
}
