/*
 * Stand-in for sun.tools.javac.Main, the old JDK's compiler entry point, which JDK 17 no longer
 * has. It hands the same arguments on to the JDK's own compiler (javax.tools) and, like the old
 * class, exits with the compiler's status when that status is not zero.
 */
package sun.tools.javac;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main {
    public static void main(String[] args) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            System.err.println("javac: no system Java compiler (a JDK is needed)");
            System.exit(2);
        }
        int status = compiler.run(null, null, null, args);
        if (status != 0)
            System.exit(status);
    }
}
