/*
 * Implements the dependency recorder callbacks by writing each dependency straight to a print
 * stream as one "#"-prefixed line instead of collecting it. OUT and ERR are shared instances bound
 * to standard output and standard error.
 */
package cysaren.compiler.java;

import java.io.PrintStream;

import cysaren.metajava.Metaclass;

public final class
DependencyPrinter extends DependencyRecorder
{
    public DependencyPrinter(PrintStream stream)
	{ this.stream = stream; }

    public static final DependencyPrinter OUT =
	new DependencyPrinter(System.out);

    public static final DependencyPrinter ERR =
	new DependencyPrinter(System.err);

    private final PrintStream stream;

    public void
    useSignature(Metaclass c)
    {
	stream.println("# useSignature(" + c + ")");
    }

    public void
    useImplementation(Metaclass c)
    {
	stream.println("# useImplementation(" + c + ")");
    }

    public void
    usePackageAccess(Metaclass from, Metaclass to)
    {
	stream.println("# usePackageAccess(" + from + ", " + to + ")");
    }
}
