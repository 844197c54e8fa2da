package cysaren.metajava;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/**
 * Where the tests find the 45.3 old-library stand-in and the compiled test inputs, and a way to
 * run a main program on them. The standalone world reads its class path from java.class.path.
 */
public final class MetajavaInputs {
    private MetajavaInputs() {
    }

    public static String classPath() {
        return System.getProperty("cysaren.test.oldlib", "target/oldlib") + File.pathSeparator
            + System.getProperty("cysaren.test.inputs", "target/inputs");
    }

    public interface Main {
        void main(String[] args) throws Exception;
    }

    /**
     * Runs main with java.class.path set to classPath() and returns what it printed.
     */
    public static String run(Main main, String... args) throws Exception {
        String oldPath = System.getProperty("java.class.path");
        PrintStream oldOut = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setProperty("java.class.path", classPath());
        System.setOut(new PrintStream(bytes, true));
        try {
            main.main(args);
        } finally {
            System.setOut(oldOut);
            System.setProperty("java.class.path", oldPath);
        }
        return bytes.toString().replace("\r\n", "\n");
    }
}
