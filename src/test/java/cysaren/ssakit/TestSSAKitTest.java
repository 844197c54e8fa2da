package cysaren.ssakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import cysaren.compiler.fake.TestSSAKit;

/**
 * The TestSSAKit job, through its main: figure 5 goes through the whole pipeline and the fake
 * code it emits must do what the flowgraph says.
 */
public class TestSSAKitTest {

    @Test
    public void figure5CompilesToMatchingCode() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            TestSSAKit.main(new String[0]);
        }
        finally {
            System.setOut(old);
        }
        String out = bytes.toString();
        int code = out.indexOf("figure 5(ap@0, ap@4, ap@8, ap@12, ap@16)");
        assertTrue(out, code > 0);
        String dump = out.substring(0, code);
        String emitted = out.substring(code);

        // the dump: the outer loop's join merges I from node1 and from node12 via the split edge
        assertTrue(dump, dump.contains("node2*:\t// predecessors: node1, node12_node2"));
        assertTrue(dump, dump.matches("(?s).*I_1<fp@\\d+> := phi\\(I_0<#1>, I_2<fp@\\d+>\\).*"));

        // every jump target is a label; both loop headers are marked
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("goto (\\w+)").matcher(emitted);
        while (m.find())
            assertTrue(m.group(1), emitted.contains("\n" + m.group(1) + ":\n"));
        assertEquals(2, emitted.split("<loop entry>", -1).length - 1);

        // J := I on the node3 path becomes a copy in node6; c1 = 1 is the immediate #1
        String i = find(emitted, "  (fp@\\d+) := \\1 \\+ #6");
        String j = find(emitted, "  (fp@\\d+) := " + i + "\n");
        String k = find(emitted, "  (fp@\\d+) := \\1 \\+ #1");
        String l = find(emitted, "  (fp@\\d+) := \\1 \\+ #4");
        assertTrue(emitted, emitted.contains("  print(" + i + ", " + j + ", " + k + ", " + l + ")"));
        assertTrue(emitted, emitted.contains("  return " + l + "\n"));
    }

    private static String find(String text, String regex) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }
}
