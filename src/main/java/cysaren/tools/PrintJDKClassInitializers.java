/*
 * Loads each command-line class name in both the JDK system world and a new standalone world and
 * compares their requiresDeferredResolution answers. When they agree, the shared boolean is
 * printed; when they differ, UNCERTAIN is printed with both values. A loader exception from either
 * world prints for that name, and the loop moves on.
 */
package cysaren.tools;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.StandaloneWorld;

/**
* For each class name listed on the command line, prints whether the
* standalone world and the JDK world agree that the class requires
* deferred resolution.
*/
public class PrintJDKClassInitializers {
    public static void main(String[] args) {
	World jdk = JDKWorld.SYSTEM_WORLD;
	World standalone = new StandaloneWorld();
	for (int i = 0; i < args.length; i++) {
	    try {
		Metaclass standaloneClass = standalone.loadClass(args[i]);
		Metaclass jdkClass = jdk.loadClass(args[i]);
		boolean standaloneDeferred = 
		    standaloneClass.requiresDeferredResolution();
		boolean jdkDeferred = jdkClass.requiresDeferredResolution();
		System.out.print(args[i] + ".requiresDeferredResolution() = ");
		// A plain value appears only when both worlds match; standalone true and JDK false print
		// "UNCERTAIN (standalone: true, jdk: false)".
		if (standaloneDeferred == jdkDeferred) {
		    System.out.println(standaloneDeferred);
		} else {
		    System.out.println("UNCERTAIN (standalone: "
				       + standaloneDeferred + ", jdk: "
				       + jdkDeferred + ")");
		}
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    /**
     * Prints the class only when it requires deferred resolution; a loader exception from that
     * query passes to the caller.
     */
    private static void
    maybePrintClassInitializer(Metaclass c)
	throws MetaclassLoaderException {

	if (c.requiresDeferredResolution()) {
	    System.out.println(c);
	}
    }
}
