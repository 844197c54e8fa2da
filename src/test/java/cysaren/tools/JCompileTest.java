/*
 * Runs JCompile.main on sources written into a fresh temporary directory and captures standard
 * output, where each compiled source is named. One test checks that only sources without a class
 * file, or newer than it, are compiled. The other checks that a missing source raises an Error
 * before anything is compiled.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class JCompileTest {

    @Test
    public void compilesOnlyStaleSources() throws Exception {
        File dir = Files.createTempDirectory("jcompile").toFile();
        // A's body declares a field of type B, so A depends on B.
        String a = source(dir, "A", "B b;");
        String b = source(dir, "B", "");
        String[] args = {"-d", dir.getPath(), "-sourcepath", dir.getPath(), a, b};

        assertEquals(a + "\n" + b + "\n", run(args));
        assertTrue(new File(dir, "p/A.class").exists());
        // Everything is current now, so the compiler is not started at all.
        assertEquals("", run(args));
        File bSource = new File(b);
        // Dating B's source ten seconds after its class file makes only B stale, so the third run
        // names only b.
        assertTrue(bSource.setLastModified(new File(dir, "p/B.class").lastModified() + 10000));
        assertEquals(b + "\n", run(args));
    }

    @Test
    public void missingSourceStopsBeforeCompiling() throws Exception {
        File dir = Files.createTempDirectory("jcompile").toFile();
        String a = source(dir, "A", "");
        String missing = new File(dir, "p/Missing.java").getPath();
        try {
            run("-d", dir.getPath(), a, missing);
            fail();
        } catch (Error e) {
            assertEquals(missing + ": file not found", e.getMessage());
        }
        // No class file for A means the missing source was caught before any compilation began.
        assertFalse(new File(dir, "p/A.class").exists());
    }

    private static String source(File dir, String name, String body) throws Exception {
        File file = new File(dir, "p/" + name + ".java");
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write("package p; public class " + name + " { " + body + " }\n");
        writer.close();
        return file.getPath();
    }

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even if main
     * throws. Line endings become \n so the expected strings hold on every platform.
     */
    private static String run(String... args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            JCompile.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString().replace("\r\n", "\n");
    }
}
