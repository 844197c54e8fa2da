/*
 * The test drives CacheManager as the VM would, compiling methods of classes loaded in this JVM
 * and reading the results from HostVM and from an errors log. A method that compiles is installed,
 * and its code stream is decoded by CodeStreamDumper. A method the compiler refuses is disabled
 * and logged. A method that fails verification is logged, retried with inlining off, and logged
 * again when the retry fails. All tests share one temporary cache directory, set once for the
 * class.
 */
package cysaren.jitcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.tools.CodeStreamDumper;

/**
 * The test plays the VM, with inputs compiled along with it and read by the system world.
 */
public class CacheManagerTest {

    static class Inputs {
        static int add(int a, int b) {
            return a + b;
        }

        /** The concatenation is an invokedynamic, which the compiler does not take. */
        static String name(int i) {
            // The compile of this method is expected to fail, so it is disabled and logged.
            return "n" + i;
        }
    }

    /** The VM runs it as written; the compiler is shown its code with the constant's push gone. */
    static class Broken {
        static int value() {
            return 77;
        }
    }

    /**
     * Shared by every test; each test's failures are appended to the same file.
     */
    private static File log;

    @BeforeClass
    public static void useTemporaryCacheDirectory() throws Exception {
        File directory = Files.createTempDirectory("jitcache").toFile();
        // The property is set before any compile, so CacheManager writes into the temporary
        // directory.
        System.setProperty("cysaren.jitcache.directory", directory.getPath());
        log = new File(directory, "errors.log");
    }

    @Test
    public void synchronousRequestInstallsDecodableCode() throws Exception {
        int index = slot(Inputs.class, "add");
        // true asks for a synchronous compile, so the installed code can be read at once.
        CacheManager.compile(Inputs.class, index, true);
        HostVM.InstalledCode code = HostVM.getInstalledCode(Inputs.class, index);
        assertNotNull(code);
        // Each tag counts one class, and a tag of 3 counts one more: tags {1, 3} give 3 expected
        // classes.
        int classes = code.dependencyTags.length;
        for (int i = 0; i < code.dependencyTags.length; i++)
            if (code.dependencyTags[i] == 3)
                classes++;
        assertEquals(classes, code.dependencyClasses.length);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The dumper is handed System.out after the redirect, so its output goes into the buffer.
        System.setOut(new PrintStream(bytes, true));
        try {
            new CodeStreamDumper(System.out, JDKWorld.SYSTEM_WORLD, Inputs.class.getName(),
                new DataInputStream(new ByteArrayInputStream(code.codeStream))).dump();
        } finally {
            System.setOut(out);
        }
        // The dump must reach the method's return.
        assertTrue(bytes.toString(), bytes.toString().contains("ret"));
    }

    @Test
    public void uncompilableMethodIsLoggedAndDisabled() throws Exception {
        int index = slot(Inputs.class, "name");
        CacheManager.compile(Inputs.class, index, true);
        assertTrue(HostVM.isDisabled(Inputs.class, index));
        assertNull(HostVM.getInstalledCode(Inputs.class, index));
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log record gives the class, the method name with its descriptor, and then its bytes.
        assertTrue(text, text.contains("Class: " + Inputs.class + "\nMethod: name(I)Ljava/lang/String;\nBytes: "));
        assertTrue(text, text.contains("\nException: ") && text.contains("\nDate: ") && text.contains("\tat "));
    }

    @Test
    public void verificationFailureIsRetriedWithoutInlining() throws Exception {
        // PatchingLoader defines a separate Broken class, so the VM runs its real code while the
        // world sees the patched file.
        Class broken = new PatchingLoader().loadClass(Broken.class.getName());
        int index = slot(broken, "value");
        CacheManager.compile(broken, index, true);
        assertTrue(HostVM.isDisabled(broken, index));
        String text = new String(Files.readAllBytes(log.toPath()));
        // The first record names the inlining threshold in use and says that a retry follows.
        assertTrue(text, text.contains("Inlining-Threshold: " + CacheManager.options.getInliningThreshold()
                                       + " (retrying with inlining off)"));
        // The retry fails as well, so the failure is logged a second time.
        assertTrue(text, text.indexOf("Exception: cysaren.ssakit.VerificationException")
                   < text.lastIndexOf("Exception: cysaren.ssakit.VerificationException"));
    }

    private static int slot(Class definer, String name) throws Exception {
        // The method is found by its name through the system world's metaclass; the first match is
        // returned, so an overloaded name would give the first overload listed.
        Metaclass metaclass = (Metaclass) JDKWorld.SYSTEM_WORLD.findType(definer);
        for (Enumeration e = metaclass.enumerateMethods(); e.hasMoreElements(); ) {
            Method method = (Method) e.nextElement();
            if (method.getName().equals(name))
                return method.getMethodEntryIndex();
        }
        // The missing name is reported in the assertion.
        throw new AssertionError(name);
    }

    /**
     * Defines Broken from its class file, but gives the world's reader the same file with
     * "bipush 77; ireturn" turned into "nop; nop; ireturn", which returns from an empty stack.
     */
    static class PatchingLoader extends ClassLoader {
        /**
         * The class file's resource path, built from the binary name.
         */
        private final String resource = Broken.class.getName().replace('.', '/') + ".class";

        PatchingLoader() {
            // Other classes are delegated to the test's own loader.
            super(CacheManagerTest.class.getClassLoader());
        }

        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(Broken.class.getName()))
                return super.loadClass(name, resolve);
            // A second request returns the class already defined, since defineClass cannot define
            // the same name twice in one loader.
            Class c = findLoadedClass(name);
            if (c == null) {
                // The class is defined from the unpatched bytes, so the VM runs it as written.
                byte[] bytes = classFile();
                c = defineClass(name, bytes, 0, bytes.length);
            }
            return c;
        }

        public InputStream getResourceAsStream(String name) {
            if (!name.equals(resource))
                return super.getResourceAsStream(name);
            byte[] bytes = classFile();
            // Every match is replaced in place, and the length is kept so that no other offset in
            // the file moves.
            for (int i = 0; i + 2 < bytes.length; i++) {
                if (bytes[i] == 0x10 && bytes[i + 1] == 77 && bytes[i + 2] == (byte) 0xac) {
                    bytes[i] = 0;
                    bytes[i + 1] = 0;
                }
            }
            return new ByteArrayInputStream(bytes);
        }

        private byte[] classFile() {
            try {
                // A missing resource or a read failure becomes an AssertionError.
                return CacheManagerTest.class.getClassLoader().getResourceAsStream(resource).readAllBytes();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
