/*
 * Stand-in for the Java VM's side of the JIT cache. In the old VM, its JIT library asked
 * CacheManager for compilations, installed the code streams handed back (relocating them and
 * recording their dependencies, so that the code could be dropped when one of those classes
 * changed) and stopped asking for methods that could not be compiled. This VM cannot take the
 * code, so the stand-in keeps what it is given, to be looked at: the installed code streams with
 * their dependency tags and classes, and the disabled methods.
 *
 * Its main plays the VM: HostVM CLASS [METHOD...] asks for the named methods of CLASS (all of them
 * without names) to be compiled, waits until they are done, and prints what was installed and
 * what was disabled.
 */
package cysaren.jitcache;

import java.util.Enumeration;
import java.util.Vector;

import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.jdk.JDKWorld;

public final class HostVM {

    /**
     * One method's installed code.
     */
    public static final class InstalledCode {
        public final Class definer;
        public final int methodIndex;
        public final byte[] codeStream;
        public final byte[] dependencyTags;
        public final Class[] dependencyClasses;

        InstalledCode(Class definer, int methodIndex, byte[] codeStream,
                      byte[] dependencyTags, Class[] dependencyClasses) {
            this.definer = definer;
            this.methodIndex = methodIndex;
            this.codeStream = codeStream;
            this.dependencyTags = dependencyTags;
            this.dependencyClasses = dependencyClasses;
        }
    }

    private static final Vector installed = new Vector();

    /** Of Object[] {Class, Integer}. */
    private static final Vector disabled = new Vector();

    private HostVM() {
    }

    static synchronized void installCompiledCode(Class definer, int methodIndex, byte[] codeStream,
                                                 byte[] dependencyTags, Class[] dependencyClasses) {
        installed.addElement(new InstalledCode(definer, methodIndex, codeStream,
                                               dependencyTags, dependencyClasses));
    }

    static synchronized void disableCompilingMethod(Class definer, int methodIndex) {
        disabled.addElement(new Object[] {definer, new Integer(methodIndex)});
    }

    /**
     * The code last installed for the method, or null.
     */
    public static synchronized InstalledCode getInstalledCode(Class definer, int methodIndex) {
        for (int i = installed.size() - 1; i >= 0; i--) {
            InstalledCode code = (InstalledCode) installed.elementAt(i);
            if (code.definer == definer && code.methodIndex == methodIndex)
                return code;
        }
        return null;
    }

    public static synchronized boolean isDisabled(Class definer, int methodIndex) {
        for (int i = 0; i < disabled.size(); i++) {
            Object[] method = (Object[]) disabled.elementAt(i);
            if (method[0] == definer && ((Integer) method[1]).intValue() == methodIndex)
                return true;
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: HostVM CLASS [METHOD...]");
            System.exit(1);
        }
        Class definer = Class.forName(args[0]);
        Metaclass metaclass = (Metaclass) JDKWorld.SYSTEM_WORLD.findType(definer);
        Vector requested = new Vector();
        for (Enumeration e = metaclass.enumerateMethods(); e.hasMoreElements(); ) {
            Method method = (Method) e.nextElement();
            if (!method.isAbstract() && !method.isNative() && isNamed(method, args)) {
                requested.addElement(method);
                CacheManager.compile(definer, method.getMethodEntryIndex(), false);
            }
        }
        // Waits for every request above.
        CacheManager.compile(null, 0, true);
        for (int i = 0; i < requested.size(); i++) {
            Method method = (Method) requested.elementAt(i);
            int index = method.getMethodEntryIndex();
            String name = definer.getName() + "." + method.getName() + method.getSignature();
            InstalledCode code = getInstalledCode(definer, index);
            if (code != null) {
                System.out.println("installed " + name + ": " + code.codeStream.length + " bytes");
                for (int j = 0, k = 0; j < code.dependencyTags.length; j++) {
                    int tag = code.dependencyTags[j];
                    String kind = (tag == 1) ? "signature" : (tag == 2) ? "implementation" : "package access";
                    String classes = code.dependencyClasses[k++].getName();
                    if (tag == 3)
                        classes = classes + " " + code.dependencyClasses[k++].getName();
                    System.out.println("  depends on " + kind + ": " + classes);
                }
            } else if (isDisabled(definer, index)) {
                System.out.println("disabled " + name + " (see the error log)");
            }
        }
    }

    private static boolean isNamed(Method method, String[] args) {
        if (args.length == 1)
            return true;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals(method.getName()))
                return true;
        }
        return false;
    }
}
