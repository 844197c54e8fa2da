package cysaren.jitcache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.Driver;
import cysaren.compiler.java.JavaMachine;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.jdk.JDKWorld;

/**
 * The JIT cache's side of the VM interface. The VM asks for methods to be compiled; the requests
 * wait on a queue of CompilerEntry items and are compiled one at a time, for this processor, on
 * the compiler thread. The code is handed back to the VM to install; a method that cannot be
 * compiled is logged and the VM stops asking for it.
 */
public
final
class CacheManager {

    /**
     * The classes are the running VM's own, so they are seen through the system world.
     */
    static final JDKWorld world = JDKWorld.SYSTEM_WORLD;

    /**
     * Read from the system properties, for example -Dcysaren.compiler.inliningThreshold=0.
     */
    static final CompilerOptions options =
        new CompilerOptions(System.getProperties(), "cysaren.compiler");

    /**
     * Must follow options, which it reads and may change.
     */
    static final JavaMachine machine = newMachine(ProcessorInfo.forSelf());

    /**
     * The queue, linked through the entries' next and prev; guarded by the class lock.
     */
    private static CompilerEntry head, tail;

    /**
     * One thread only: a compilation may use shared per-machine state.
     */
    private static Thread compilerThread;

    private static PrintWriter errorLog;

    private CacheManager() {
    }

    /**
     * The driver class is named after the architecture, as in Precompile: for example
     * "cysaren.machinecode.intel86.Driver".
     */
    private static JavaMachine newMachine(ProcessorInfo target) {
        String classname = "cysaren.machinecode." + target.getArchitectureName() + ".Driver";
        try {
            Driver driver = (Driver) Class.forName(classname).newInstance();
            JavaMachine machine = driver.getMachine(options, target);
            if (machine.losesClassInitializations())
                options.disableStaticInlining();
            return machine;
        } catch (Exception e) {
            throw new Error(classname + ": " + e);
        }
    }

    /**
     * Queues method methodIndex of definer (its slot in the VM) for compilation. With wait set,
     * returns only once that request is done, installed or not. A null definer compiles nothing,
     * so waiting on it waits for every request queued before it.
     */
    public static void compile(Class definer, int methodIndex, boolean wait) {
        int[] done = wait ? new int[1] : null;
        enqueue(new CompilerEntry(definer, methodIndex, done));
        if (done != null) {
            synchronized (done) {
                while (done[0] == 0) {
                    try {
                        done.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Appends the entry at the tail; the compiler thread is started by the first request.
     */
    static synchronized void enqueue(CompilerEntry entry) {
        entry.next = null;
        entry.prev = tail;
        if (tail == null)
            head = entry;
        else
            tail.next = entry;
        tail = entry;
        if (compilerThread == null) {
            compilerThread = new Thread("cysaren compiler") {
                public void run() {
                    for (;;) {
                        CompilerEntry next;
                        try {
                            next = dequeue();
                        } catch (InterruptedException e) {
                            continue;
                        }
                        next.compile();
                    }
                }
            };
            compilerThread.setDaemon(true);
            compilerThread.start();
        }
        CacheManager.class.notifyAll();
    }

    /**
     * Takes the entry at the head, waiting while the queue is empty.
     */
    static synchronized CompilerEntry dequeue() throws InterruptedException {
        while (head == null)
            CacheManager.class.wait();
        CompilerEntry entry = head;
        head = entry.next;
        if (head == null)
            tail = null;
        else
            head.prev = null;
        entry.next = null;
        return entry;
    }

    /**
     * The log of failed compilations: errors.log in the cache directory (the property
     * cysaren.jitcache.directory, otherwise /tmp/jitcache), opened once for appending. If it
     * cannot be opened, records go to System.err.
     */
    static synchronized PrintWriter getErrorLog() {
        if (errorLog == null) {
            File directory = new File(System.getProperty("cysaren.jitcache.directory",
                File.separator + "tmp" + File.separator + "jitcache"));
            directory.mkdirs();
            try {
                errorLog = new PrintWriter(
                    new FileWriter(new File(directory, "errors.log").getPath(), true), true);
            } catch (IOException e) {
                errorLog = new PrintWriter(System.err, true);
            }
        }
        return errorLog;
    }

    /**
     * Tells the VM to stop asking for this method.
     */
    static void disableCompilingMethod(Class definer, int methodIndex) {
        HostVM.disableCompilingMethod(definer, methodIndex);
    }

    /**
     * Hands the code stream to the VM, with one tag for each dependency (1 signature,
     * 2 implementation, 3 package access) and its classes (two for a package access), so that
     * the VM can drop the code when one of those classes changes.
     */
    static void installCompiledCode(Class definer, int methodIndex, byte[] codeStream,
                                    byte[] dependencyTags, Class[] dependencyClasses) {
        HostVM.installCompiledCode(definer, methodIndex, codeStream,
                                   dependencyTags, dependencyClasses);
    }
}
