/*
 * Starts TriangularBitSet's main in a separate JVM on the current class path and checks its first
 * 200 output lines.
 */
package cysaren.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class TriangularBitSetTest {

    /** main keeps printing growing sizes (checking each) until it is stopped. */
    @Test
    public void mainCountsUpUntilStopped() throws Exception {
        // Uses the launcher of the running JVM, so the child runs on the same Java.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                             "cysaren.util.TriangularBitSet")
            .redirectErrorStream(true).start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (int i = 0; i < 200; i++)
                assertEquals("TriangularBitSet(" + i + ")", in.readLine());
        } finally {
            // main never stops by itself, so the child is destroyed and awaited even when an
            // assertion fails.
            process.destroy();
            process.waitFor();
        }
    }
}
