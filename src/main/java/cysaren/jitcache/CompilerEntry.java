/*
 * Holds one queued request to compile a single method, given by its defining class and method
 * index, and optionally a token for a caller waiting on the result. compile runs runCompiler and,
 * for a waiting caller, marks the request done. runCompiler looks up the metaclass and method, and
 * createFlowgraph builds the flowgraph. compileMethod emits the machine code, and installCode
 * hands the bytes and the DependencySet filled during compilation to the cache manager. Any
 * failure disables compiling that method and is written to the cache manager's error log.
 */
package cysaren.jitcache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.DebugAction;
import cysaren.compiler.java.DebugEmitter;
import cysaren.compiler.java.DependencySet;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.javaops.JavaFlowgraph;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.jdk.JDKMetaclass;
import cysaren.ssakit.VerificationException;
import cysaren.util.IntVector;
import cysaren.util.Vector;

/**
 * A work item, on the compilation queue.
 */
final
class CompilerEntry {

    private        Class        definer;
    private        int          methodIndex;
    /**
     * Token shared with the waiting thread: element 0 becomes 1 when compilation ends, and the
     * array is the monitor that notifyAll signals. Null means no caller waits.
     */
    private        int[]        synchronizingObject;
                   CompilerEntry next,
                                prev;

    /**
     * The token arrives as Object and is cast to int[], so any other non-null type fails here with
     * ClassCastException.
     */
    CompilerEntry(Class definer, int methodIndex, Object synchronizingObject) {
        this.definer =               definer;
        this.methodIndex =           methodIndex;
        this.synchronizingObject =   (int[]) synchronizingObject;
    }

    boolean isSynchronous() {
        return (synchronizingObject != null);
    }

    /**
     * Appends 8 times the token's identity hash in hex, e.g. hash 0x1f gives " for 0xf8".
     */
    public String toString() {
        return definer + "#" + methodIndex + (
            (synchronizingObject == null)
                ? ""
                : " for 0x" + Integer.toHexString(8 * System.identityHashCode(synchronizingObject))
        );
    }

    void compile() {
        if (synchronizingObject == null) {
            runCompiler();
        } else {
            try {
                runCompiler();
            } finally {
                synchronized (synchronizingObject) {
                    synchronizingObject[0] = 1;
                    synchronizingObject.notifyAll();
                }
            }
        }
    }

    void runCompiler() {
	// A null definer makes the entry do nothing, though compile still signals any waiter.
	if (definer == null)
	    return;
        Method method = null;
        try {
            Metaclass metaclass = (Metaclass)CacheManager.world.findType(definer);
            method = metaclass.getMethod(methodIndex);
            DependencySet dependencies = new DependencySet(metaclass);
            byte[] codeStream = compileMethod(method, dependencies);
            installCode(definer, methodIndex, codeStream, dependencies);
        } catch (Throwable exception) {
            // Failures of any kind, including errors, stop further attempts at this method before
            // they are logged.
            CacheManager.disableCompilingMethod(definer, methodIndex);
            PrintWriter log = CacheManager.getErrorLog();
            log.println("Class: " + definer);
            String name;
            // method stays null when the lookup failed. The log then uses the index form, e.g.
            // "#7", and skips the byte count.
            if (method == null) {
                name = "#" + methodIndex;
            } else {
                name = getMethodName(method);
            }
            log.println("Method: " + name);
            if (method != null) {
                log.println("Bytes: " + method.getCode().getCodeLength());
            }
            log.println("Exception: " + exception.getClass().getName());
            log.println("Date: " + new Date());
            log.println();
            exception.printStackTrace(log);
            log.println();
        }
    }

    private byte[] compileMethod(Method method, DependencySet dependencies)
    throws CompilationException, IOException {
        // Order matters: the ops are emitted into the machine's emitter, finalizeCS completes the
        // stream, and only then are the bytes read.
        JavaFlowgraph flowgraph =
            createFlowgraph(method, dependencies);
        CodeStreamEmitter emitter =
            (CodeStreamEmitter) CacheManager.machine.newEmitter(flowgraph);
        // One emitter object serves as both the code-stream and the Java-op emitter. When chosen,
        // the DebugEmitter wrapper prints its messages through getEmitter.
        JavaOpEmitter javaEmitter = (JavaOpEmitter) emitter;
        if (debugMethod(method)) {
            javaEmitter =
                new DebugEmitter(javaEmitter, new DebugAction() {
                        public void emit(String message) {
                            getEmitter().printMessage(message);
                        }
                    }
                );
        }
        flowgraph.emit(javaEmitter);
        emitter.finalizeCS();
        CodeStream codeStream = emitter.getCodeStream();
        return codeStream.getBytes();
    }

    private JavaFlowgraph createFlowgraph(Method method, DependencySet dep)
    throws CompilationException {
        JavaMachine machine = CacheManager.machine;
        CompilerOptions options = CacheManager.options;
        try {
            return JavaFlowgraph.compileMethod(method, machine, options, dep);
        } catch (VerificationException exception) {
            // A verification failure with inlining already off is rethrown. Otherwise the failure
            // is logged and the method is compiled once more with threshold 0 on a copy of the
            // options, so the shared options stay unchanged; a second failure propagates.
            int threshold = options.getInliningThreshold();
            if (threshold == 0) {
                throw exception;
            } else {
                // log error and retry with inlining off
                PrintWriter log = CacheManager.getErrorLog();
                log.println("Class: " + method.getDefiningClass());
                log.println("Method: " + getMethodName(method));
                log.println("Exception: " + exception.getClass().getName());
                log.println("Inlining-Threshold: " + threshold + " (retrying with inlining off)");
                log.println("Date: " + new Date());
                log.println();
                exception.printStackTrace(log);
                log.println();
                CompilerOptions opt = options.copy();
                opt.setInliningThreshold(0);
                return JavaFlowgraph.compileMethod(method, machine, opt, dep);
            }
        }
    }

    /**
     * Falls back to the bare name when the signature cannot be loaded, so a loader failure does
     * not break logging.
     */
    private String getMethodName(Method method) {
        String name = method.getName();
        try {
            return name + method.getSignature();
        } catch (MetaclassLoaderException e) {
            return name;
        }
    }

    void installCode(Class definer, int methodIndex, byte[] codeStreamData, DependencySet dep) {
        // Create dependency-tags parameter: 1 = signature, 2 = implementation, 3 = package access
        IntVector tags = new IntVector();
        Vector classes = new Vector();
        Enumeration signatureEnum = dep.enumerateSignatureDependencies();
        while (signatureEnum.hasMoreElements()) {
            tags.add(1);
            classes.add(signatureEnum.nextElement());
        }
        Enumeration implementationEnum = dep.enumerateImplementationDependencies();
        while (implementationEnum.hasMoreElements()) {
            tags.add(2);
            classes.add(implementationEnum.nextElement());
        }
        Enumeration packageAccessEnum = dep.enumeratePackageAccessDependencies();
        while (packageAccessEnum.hasMoreElements()) {
            tags.add(3);
            // Each package-access pair adds one tag but two classes, implementation first, so
            // there can be more classes than tags. E.g. two signature dependencies, one
            // implementation dependency and one pair give tags [1,1,2,3] and five classes.
            DependencySet.PackageAccess pair =
                (DependencySet.PackageAccess) packageAccessEnum.nextElement();
            classes.add(pair.getImplementation());
            classes.add(pair.getSignature());
        }
        byte[] dependencyTags = new byte[tags.size()];
        for (int i = 0; i < dependencyTags.length; i++) {
            dependencyTags[i] = (byte) tags.get(i);
        }
        Class[] dependencyClasses = new Class[classes.size()];
        for (int i = 0; i < dependencyClasses.length; i++) {
            // Each dependency is cast to JDKMetaclass, which fails for any other type. Its
            // reflected Class is what gets installed.
            dependencyClasses[i] =
                ((JDKMetaclass) classes.get(i)).getReflection();
        }
        // Install the code
        CacheManager.installCompiledCode(definer, methodIndex,
                                         codeStreamData, dependencyTags,
                                         dependencyClasses);
    }

    private boolean debugMethod(Method method) { 
          return false;                     
    }
    private static final String DEBUG_CLASS = "javasoft.sqe.tests.vm.constantpool.InterfMethod001.InterfMethod00101.InterfMethod00101";
    private static final String DEBUG_NAME = "main";
}
