/*
 * Runs ProcessorInfo.main with standard output captured and checks that it prints alpha on an
 * Alpha VM and intel86 on any other.
 */
package cysaren.machinecode;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ProcessorInfoTest {

    @Test
    public void mainPrintsThisProcessor() {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            ProcessorInfo.main(new String[0]);
        } finally {
            // The old stream is put back in finally, so a main that throws does not leave later
            // tests writing into the buffer.
            System.setOut(old);
        }
        String expected = System.getProperty("os.arch").startsWith("alpha") ? "alpha" : "intel86";
        assertEquals(expected, bytes.toString().trim());
    }
}
