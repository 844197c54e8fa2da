package cysaren.javaops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.ssakit.VerificationException;

/**
 * The rules the bytecode front end rests on, on the methods of inputs.ops.
 */
public class FrontEndTest {
    static final String OLDLIB = "target/oldlib";
    static final String INPUTS = "target/inputs";

    private static final World WORLD = new StandaloneWorld(OLDLIB + File.pathSeparator + INPUTS,
                                                           JDKLayoutPolicy.JDK32);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The printed flowgraph of a method, compiled at the given level and inlining threshold. */
    static String compile(World world, String className, String method, int level, int threshold)
        throws Exception {
        CompilerOptions options = new CompilerOptions();
        options.setOptimizationLevel(level);
        options.setInliningThreshold(threshold);
        JavaFlowgraph flowgraph = JavaFlowgraph.compileMethod(world.loadClass(className).getMethod(method),
                                                              DebugJavaMachine.MACHINE, options);
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        flowgraph.printTo(out);
        out.flush();
        return text.toString();
    }

    private static String compile(String method, int level, int threshold) throws Exception {
        return compile(WORLD, "inputs.ops.Ops", method, level, threshold);
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    /** Bad.wrong with the bytes at the start of "iload_0; sipush 12345; iadd" replaced. */
    private World patchedWorld(int offset, int opcode) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(INPUTS, "inputs/ops/Bad.class").toPath());
        for (int i = 0; i + 4 < bytes.length; i++)
            if (bytes[i] == 0x1a && bytes[i + 1] == 0x11 && bytes[i + 2] == 0x30 && bytes[i + 3] == 0x39) {
                bytes[i + offset] = (byte) opcode;
                File dir = new File(folder.getRoot(), "inputs/ops");
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(dir, "Bad.class"));
                out.write(bytes);
                out.close();
                return new StandaloneWorld(OLDLIB + File.pathSeparator + folder.getRoot(),
                                           JDKLayoutPolicy.JDK32);
            }
        throw new AssertionError("code of Bad.wrong not found");
    }

    @Test
    public void refusesBadBytecode() throws Exception {
        // A reference where the add needs an int fails the verifier's type checks.
        try {
            compile(patchedWorld(0, 0x2a), "inputs.ops.Bad", "wrong", 0, 0);
            fail("aload_0 accepted as an int");
        } catch (VerificationException e) {
        }
        // An opcode the front end cannot translate ends the compilation, naming opcode and pc.
        try {
            compile(patchedWorld(4, 186), "inputs.ops.Bad", "wrong", 0, 0);
            fail("invokedynamic accepted");
        } catch (CompilationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("opcode 186 at pc 4") >= 0);
        }
    }

    @Test
    public void subroutinesShareOneBody() throws Exception {
        // The finally block is converted once; the three jsr return through one dispatch.
        String text = compile("tryFinally", 0, 0);
        assertEquals(text, 1, count(text, "\npc_23:"));
        assertEquals(text, 3, count(text, "\tcall "));
        assertTrue(text, text.indexOf("retpc_8 -> pc_5_return") >= 0);
        assertTrue(text, text.indexOf("retpc_15 -> pc_12_return") >= 0);
        assertTrue(text, text.indexOf("retpc_21 -> pc_18_return") >= 0);
    }

    @Test
    public void exceptionsGoToTheInnermostHandlerInRange() throws Exception {
        // Inside the try the catch handler is tested first, and an exception it does not catch
        // goes on to the finally handler.
        String text = compile("tryFinally", 0, 0);
        assertTrue(text, text.indexOf("goto handler_11_bounds") >= 0);
        assertTrue(text, text.indexOf("instanceof java.lang.ArrayIndexOutOfBoundsException)"
                                      + " goto handler_11_caught else goto handler_11_other") >= 0);
        assertTrue(text, text.indexOf("handler_11_other:\n\tgoto handler_17") >= 0);
        // The synchronized block's handler covers its own first instructions.
        text = compile("locked", 0, 0);
        assertTrue(text, text.indexOf("if (param0 == null) goto handler_21_npe") >= 0);
    }

    @Test
    public void inliningFollowsTheThreshold() throws Exception {
        String text = compile("calls", 1, 30);
        assertTrue(text, text.indexOf("in5_") >= 0);
        assertFalse(text, text.indexOf("invokedirect") >= 0 || text.indexOf("invokestatic") >= 0);
        // Calls that are not statically bound stay calls.
        assertTrue(text, text.indexOf("invokeinterface inputs.ops.Shape.area") >= 0);
        assertTrue(text, text.indexOf("invokevirtual inputs.ops.Square.area") >= 0);
        text = compile("calls", 1, 0);
        assertTrue(text, text.indexOf("invokedirect inputs.ops.Ops.helper") >= 0);
        assertTrue(text, text.indexOf("invokestatic inputs.ops.Ops.twice") >= 0);
    }

    @Test
    public void optimizationsRewriteAtLevelOne() throws Exception {
        // SimpleFactPropagation: a test of a known constant goes.
        assertTrue(compile("fold", 0, 0).indexOf("== 0) goto") >= 0);
        assertFalse(compile("fold", 1, 0).indexOf("== 0) goto") >= 0);
        // BoundsCheckElimination and null-check elimination empty the loop of checks.
        assertTrue(compile("sum", 0, 0).indexOf(" in bounds ") >= 0);
        String text = compile("sum", 1, 0);
        assertFalse(text, text.indexOf(" in bounds ") >= 0);
        assertEquals(text, 1, count(text, "== null"));
        // RedundantInitializationElimination: the class is initialized once.
        assertEquals(2, count(compile("twoReads", 0, 0), "initialize inputs.ops.Table"));
        assertEquals(1, count(compile("twoReads", 1, 0), "initialize inputs.ops.Table"));
        // Check elimination: a new object is never null.
        assertEquals(2, count(compile("fresh", 0, 0), "new0 == null"));
        assertEquals(0, count(compile("fresh", 1, 0), "new0 == null"));
    }

    @Test
    public void arrayInitializersLoseOnlyInRangeChecks() throws Exception {
        // The constant stores of { 1, 2, 3 } go to an init block; a store below 0 keeps its check.
        assertTrue(compile("arrays", 0, 0).indexOf("goto pc_9_size_init,") >= 0);
        String text = compile("storeBelow", 0, 0);
        assertTrue(text, text.indexOf(" in bounds ") >= 0);
    }

    @Test
    public void invariantLoopTestsMoveToThePreheader() throws Exception {
        // The preheader tests the parameter and enters the loop through a block of its own.
        String text = compile("sum", 1, 0);
        assertTrue(text, text.indexOf("if (param0 == null) goto pc_16_throw_npe else goto pc_0_pc_16") >= 0);
        text = compile(WORLD, "inputs.ops.Hoist", "scan", 1, 0);
        assertTrue(text, text.indexOf("if (param1 < 0) goto pc_0_pc_4 else goto pc_8") >= 0);
        // The counter is read where both exits meet, past the header: the test stays.
        text = compile(WORLD, "inputs.ops.Hoist", "join", 1, 0);
        assertTrue(text, text.indexOf("pc_2*:") >= 0 && text.indexOf("pc_0_pc_2") < 0);
    }
}
