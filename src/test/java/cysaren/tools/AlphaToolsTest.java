/*
 * Runs the Alpha code tools on the compiled inputs.gen classes and checks what they leave behind:
 * the per-method files Precompile writes, the listings CodeStreamDumper and MethodDumper print,
 * and Precompile's messages and exit status. Most calls go through run, which returns standard
 * output and keeps standard error in err. precompile adds the Alpha machine, the standalone world,
 * the class path and an output directory from the TemporaryFolder. Exit status is checked in a
 * separate JVM started by exitStatus, and badClassPath supplies a changed copy of inputs.gen.Bad
 * for the failure cases.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Precompile, CodeStreamDumper and MethodDumper for the Alpha, on the classes in inputs.gen.
 */
public class AlphaToolsTest {

    /**
     * Gives each test fresh output directories, which are removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String OLDLIB = System.getProperty("cysaren.test.oldlib", "target/oldlib");
    private static final String INPUTS = System.getProperty("cysaren.test.inputs", "target/inputs");
    /**
     * The old library comes first, then the compiled inputs, joined with the platform's path
     * separator.
     */
    private static final String CLASSPATH = OLDLIB + File.pathSeparator + INPUTS;

    /**
     * Lets each tool's static main be passed to run as a method reference.
     */
    interface Main {
        void main(String[] args) throws Exception;
    }

    /**
     * Holds the standard error of the latest run. It is set only when main returns normally, so
     * after an exception it still holds the previous run's text.
     */
    private String err;

    /** Runs a tool's main and returns its standard output; its standard error goes to err. */
    private String run(Main main, String... args) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(errBytes, true));
        // Both streams are swapped before main and restored in finally, so a tool that throws does
        // not leave the JVM's output captured.
        try {
            main.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        err = errBytes.toString();
        return out.toString();
    }

    private String precompile(File dir, String... args) throws Exception {
        // The seven fixed words come first and the caller's follow. For example, precompile(dir,
        // "inputs.gen.Loop") passes eight words ending in the class name.
        String[] all = new String[args.length + 7];
        all[0] = "--machine";
        all[1] = "alpha";
        all[2] = "--standalone";
        all[3] = "--classpath";
        all[4] = CLASSPATH;
        all[5] = "--directory";
        all[6] = dir.getPath();
        System.arraycopy(args, 0, all, 7, args.length);
        return run(Precompile::main, all);
    }

    /**
     * Reads the first eight big-endian ints of a written code stream. The tests compare only words
     * 0 and 2.
     */
    private static int[] header(File file) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            int[] words = new int[8];
            for (int i = 0; i < words.length; i++)
                words[i] = in.readInt();
            return words;
        } finally {
            in.close();
        }
    }

    private String dump(File file) throws Exception {
        // -c gives the dumper the same class path that Precompile used.
        return run(CodeStreamDumper::main, "-c", CLASSPATH, file.getPath());
    }

    @Test
    public void precompileWritesOneStreamPerMethod() throws Exception {
        File dir = folder.newFolder();
        String out = precompile(dir, "inputs.gen.Loop");
        assertTrue(out, out.contains("Working with class inputs.gen.Loop"));
        // Each method gets a file named by its name and descriptor inside a directory named after
        // the class, e.g. inputs.gen.Loop/sum(I)I.
        File sum = new File(dir, "inputs.gen.Loop/sum(I)I");
        int[] header = header(sum);
        assertEquals(0xbaddecaf, header[0]);
        assertEquals(0x40000000, header[2]);
        assertTrue(new File(dir, "inputs.gen.Loop/<init>()V").isFile());
    }

    @Test
    public void precompileInTheJdkWorld() throws Exception {
        File dir = folder.newFolder();
        // Without --standalone or --classpath, Precompile runs with its default world. err is
        // passed as the message, so a failure shows what Precompile reported.
        run(Precompile::main, "--machine", "alpha", "--directory", dir.getPath(),
            "inputs.gen.Calls");
        assertTrue(err, new File(dir, "inputs.gen.Calls/callTwice(I)I").isFile());
    }

    @Test
    public void precompileSelectsMethods() throws Exception {
        File byName = folder.newFolder();
        // A bare name selects every method of that name, here two files. listFiles()[0] is the
        // folder's first entry, the class directory.
        precompile(byName, "--method", "twice", "inputs.gen.Calls");
        assertEquals(2, byName.listFiles()[0].list().length);
        File bySignature = folder.newFolder();
        // A name with a descriptor selects exactly one method.
        precompile(bySignature, "--method", "twice(J)I", "inputs.gen.Calls");
        String[] files = new File(bySignature, "inputs.gen.Calls").list();
        assertEquals(1, files.length);
        assertEquals("twice(J)I", files[0]);
    }

    @Test
    public void precompileKeepsExistingFilesUnlessForced() throws Exception {
        File dir = folder.newFolder();
        File sum = new File(dir, "inputs.gen.Loop/sum(I)I");
        sum.getParentFile().mkdirs();
        // A 3-byte file already in place survives a normal run. Only --force-compilation rewrites
        // it, after which its first word matches the header of a fresh compile.
        Files.write(sum.toPath(), new byte[] { 1, 2, 3 });
        precompile(dir, "--method", "sum", "inputs.gen.Loop");
        assertEquals(3, sum.length());
        precompile(dir, "--method", "sum", "--force-compilation", "inputs.gen.Loop");
        assertEquals(0xbaddecaf, header(sum)[0]);
    }

    @Test
    public void precompileReadsArchives() throws Exception {
        File jar = folder.newFile("gen.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("inputs/gen/Loop.class"));
        out.write(Files.readAllBytes(new File(INPUTS, "inputs/gen/Loop.class").toPath()));
        out.closeEntry();
        out.close();
        File dir = folder.newFolder();
        // With --archives and no class names, the classes in the jar are compiled.
        precompile(dir, "--archives", jar.getPath());
        assertTrue(new File(dir, "inputs.gen.Loop/sum(I)I").isFile());
    }

    /**
     * Each option leaves its mark in the code of Loop.sum: messages passed for the trace,
     * breakpoints, cycle-counter reads, or emitter calls logged on standard error.
     */
    @Test
    public void precompileOptionsShapeTheCode() throws Exception {
        // Each row lists the option words and, last, a fragment the listing must then contain.
        // --trace shows up as an lda into a0.
        String[][] cases = {
            { "--trace", "lda a0," },
            { "--break", "bpt" },
            { "--count-cycles", "rpcc" },
            { "--count-methods", "rpcc" },
            { "--optimization-level", "0", "addl" },
            { "--inlining-threshold", "0", "addl" },
            { "--extended-precision", "addl" },
        };
        // The loop copies all but the last element and appends --method sum --force-compilation
        // inputs.gen.Loop. For {--optimization-level, 0, addl}, args becomes six words: the option
        // and its value in 0 and 1, and the appended words in 2 to 5.
        for (int i = 0; i < cases.length; i++) {
            File dir = folder.newFolder();
            String[] args = new String[cases[i].length + 3];
            System.arraycopy(cases[i], 0, args, 0, cases[i].length - 1);
            args[cases[i].length - 1] = "--method";
            args[cases[i].length] = "sum";
            args[cases[i].length + 1] = "--force-compilation";
            args[cases[i].length + 2] = "inputs.gen.Loop";
            precompile(dir, args);
            String listing = dump(new File(dir, "inputs.gen.Loop/sum(I)I"));
            assertTrue(cases[i][0] + ": " + err + listing,
                       listing.contains(cases[i][cases[i].length - 1]));
        }
        // Without the counting options the listing has no rpcc, which shows that the two counting
        // rows above put it there.
        File plain = folder.newFolder();
        precompile(plain, "--method", "sum", "inputs.gen.Loop");
        assertFalse(dump(new File(plain, "inputs.gen.Loop/sum(I)I")).contains("rpcc"));
        // --verbose logs to standard error, which is where this check looks.
        precompile(folder.newFolder(), "--verbose", "--method", "sum", "inputs.gen.Loop");
        assertTrue(err, err.contains("(Entry into"));
    }

    @Test
    public void precompileSkipsAbstractAndNativeMethods() throws Exception {
        File dir = folder.newFolder();
        // getX gets a file, while area and hash get none at all.
        precompile(dir, "inputs.gen.Point");
        assertTrue(new File(dir, "inputs.gen.Point/getX()I").isFile());
        assertFalse(new File(dir, "inputs.gen.Point/area()I").exists());
        assertFalse(new File(dir, "inputs.gen.Point/hash()I").exists());
    }

    /**
     * A class path with a copy of inputs.gen.Bad whose method bad ends in the given opcode
     * instead of its ireturn: areturn fails to verify, an undefined opcode fails to compile.
     */
    private File badClassPath(int opcode) throws Exception {
        File root = folder.newFolder();
        File file = new File(root, "inputs/gen/Bad.class");
        file.getParentFile().mkdirs();
        // The original is read from the inputs directory and the copy is placed under root at the
        // same relative path. The callers' class path holds only the old library and root, so only
        // the changed copy is found.
        byte[] bytes = Files.readAllBytes(new File(INPUTS, "inputs/gen/Bad.class").toPath());
        // Every byte pair 0x1d, 0xac has its second byte replaced. 0xac is the ireturn the comment
        // above names.
        for (int i = 0; i + 1 < bytes.length; i++)
            if (bytes[i] == 0x1d && (bytes[i + 1] & 0xff) == 0xac)
                bytes[i + 1] = (byte) opcode;
        Files.write(file.toPath(), bytes);
        return root;
    }

    @Test
    public void precompileReportsAMethodFailingToVerify() throws Exception {
        File dir = folder.newFolder();
        // With 0xb0 in place of the return, the failure appears on standard error with the
        // method's name. bad gets no file, yet good in the same class is still compiled.
        run(Precompile::main, "--machine", "alpha", "--standalone", "--classpath",
            OLDLIB + File.pathSeparator + badClassPath(0xb0), "--directory", dir.getPath(),
            "inputs.gen.Bad");
        assertTrue(err, err.contains("inputs.gen.Bad.bad: cysaren.ssakit.VerificationException"));
        assertFalse(new File(dir, "inputs.gen.Bad/bad(IIII)I").exists());
        assertTrue(new File(dir, "inputs.gen.Bad/good(I)I").isFile());
    }

    /**
     * Starts Precompile in a new JVM with the same java binary and class path, so
     * --exit-on-completion can end that process and its status can be read.
     */
    private static int exitStatus(String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // The module patch and library path of this JVM.
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (option.startsWith("--patch-module") || option.startsWith("-Djava.library.path"))
                command.add(option);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("cysaren.tools.Precompile");
        command.add("--exit-on-completion");
        command.addAll(java.util.Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Standard error is merged into standard output and discarded, so no pipe can fill and
        // stall the child. Only the exit status is used.
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        return builder.start().waitFor();
    }

    @Test
    public void precompileExitStatus() throws Exception {
        File dir = folder.newFolder();
        // A clean compile exits with 0. A class whose method holds the undefined opcode 0xff exits
        // with 1.
        assertEquals(0, exitStatus("--machine", "alpha", "--standalone", "--classpath", CLASSPATH,
                                   "--directory", dir.getPath(), "inputs.gen.Loop"));
        assertEquals(1, exitStatus("--machine", "alpha", "--standalone", "--classpath",
                                   OLDLIB + File.pathSeparator + badClassPath(0xff),
                                   "--directory", dir.getPath(), "inputs.gen.Bad"));
    }

    /**
     * The listing of Loop.sum: the loop's add and compare, the branch back to the loop head, and
     * the return of the sum in t0.
     */
    @Test
    public void codeStreamDumperListsAlphaCode() throws Exception {
        File dir = folder.newFolder();
        precompile(dir, "--method", "sum", "inputs.gen.Loop");
        String listing = dump(new File(dir, "inputs.gen.Loop/sum(I)I"));
        // The listing must show the 64-bit architecture line, the loop's add and compare, a number
        // followed by three spaces and a *, a branch with a register to a label L and digits, and
        // the return.
        assertTrue(listing, listing.contains("// architecture is 64"));
        assertTrue(listing, listing.contains("addl"));
        assertTrue(listing, listing.contains("cmplt"));
        assertTrue(listing, listing.matches("(?s).*\\d+   \\*.*"));
        assertTrue(listing, listing.matches("(?s).*b[a-z]+ [a-z0-9]+,L\\d+.*"));
        assertTrue(listing, listing.contains("ret"));
    }

    /**
     * Arrays.first stores its byte local at index 0 and then returns it, so the store must take
     * the low byte into a scratch register and leave the local's register as it was.
     */
    @Test
    public void byteStoreAtIndexZeroKeepsTheValue() throws Exception {
        // MethodDumper takes a class path, the machine, a class and one or more method names or
        // signatures.
        String out = run(MethodDumper::main, "-c", CLASSPATH, "alpha", "inputs.gen.Arrays",
                         "first");
        assertTrue(out, out.contains("zap"));
        // The negative check rejects any zap with 254 as its middle operand whose first and last
        // registers are the same, unless that register is t1.
        assertFalse(out, out.matches("(?s).*zap (?!t1,)(\\w+),254,\\1\\s.*"));
    }

    @Test
    public void methodDumperDisassemblesMethods() throws Exception {
        // area is abstract, so it is skipped with a note on standard error, while getX and setY
        // are dumped.
        String out = run(MethodDumper::main, "-c", CLASSPATH, "alpha", "inputs.gen.Point",
                         "getX", "setY(I)V", "area");
        assertTrue(out, out.contains("// architecture is 64"));
        assertTrue(out, out.contains("ldl"));
        assertTrue(out, out.contains("stl"));
        assertTrue(err, err.contains("skipping abstract method"));
        try {
            // With only the machine and the class, MethodDumper throws an Error carrying its usage
            // line instead of dumping anything.
            run(MethodDumper::main, "alpha", "inputs.gen.Point");
            fail("two arguments accepted");
        } catch (Error e) {
            assertTrue(e.getMessage().startsWith("usage: MethodDumper"));
        }
    }
}
