/*
 * Compares, for each command-line class name, the getAllSuperclasses arrays reported by a
 * standalone world and by the JDK system world. Arrays that match element by element on getName
 * are printed once on standard output as a comma-separated list. A length mismatch, or the first
 * differing element, sends a report with both arrays to standard error. Loader exceptions print on
 * standard output, and the loop moves on.
 */
package cysaren.tools;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.StandaloneWorld;

/**
* For each class name listed on the command line, prints what the
* world believes is the value of the superclasses array.
*/
public class PrintSuperclasses {
    public static void main(String[] args) {
	World jdk = JDKWorld.SYSTEM_WORLD;
	World standalone = new StandaloneWorld();
      nextClass:
	for (int i = 0; i < args.length; i++) {
	    String name = args[i];
	    try {
		Metaclass standaloneClass = standalone.loadClass(name);
		Metaclass jdkClass = jdk.loadClass(name);
		Metaclass[] standaloneSuperclasses =
		    standaloneClass.getAllSuperclasses();
		Metaclass[] jdkSuperclasses =
		    jdkClass.getAllSuperclasses();
		// Lengths are checked first so the element loop below never indexes past the shorter
		// array.
		if (standaloneSuperclasses.length != jdkSuperclasses.length) {
		    printDifferences("length", name,
				     standaloneSuperclasses, jdkSuperclasses);
		} else {
		    for (int j = 0; j < standaloneSuperclasses.length; j++) {
			if (!standaloneSuperclasses[j]
			         .getName().equals(jdkSuperclasses[j]
						   .getName())) {
			    printDifferences("element " + j,
					     name, standaloneSuperclasses,
					     jdkSuperclasses);
			    // Jumps to the outer loop, so only the first differing index is reported and the
			    // equal-arrays line is skipped.
			    continue nextClass;
			}
		    }
		    // Classes are equal
		    System.out.println(name + ": " +
				       arrayToString(standaloneSuperclasses));
		}
	    } catch (MetaclassLoaderException e) {
		System.out.println(name + ": " + e);
	    }
	}
    }

    /**
     * Writes to standard error, with the JDK array before the standalone one; where is a label
     * such as "length" or "element 2".
     */
    static void printDifferences(String where,
				 String name,
				 Metaclass[] sa,
				 Metaclass[] ja) {
	System.err.println(name +
			   ": superclasses arrays differ in " +
			   where);
	System.err.println("JDK: " +
			   arrayToString(ja));
	System.err.println("standalone: " +
			   arrayToString(sa));
    }

    /**
     * Joins the elements' string forms with ", "; an empty array gives an empty string, and a null
     * element appends "null".
     */
    public static String arrayToString(Object[] array) {
	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < array.length; i++) {
	    if (i > 0) {
		buffer.append(", ");
	    }
	    buffer.append(array[i]);
	}
	return buffer.toString();
    }
}
