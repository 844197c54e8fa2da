/*
 * Assigns byte offsets to the instance fields of a class, starting at the superclass's instance
 * size, or at 0 when there is no superclass. Fields are placed in enumeration order, and each
 * takes its type's word count times the policy's word size. Static fields get no offset, and the
 * final offset becomes the class's instance size.
 */
package cysaren.metajava.standalone;

import java.util.Enumeration;

import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

public final class JDKLayoutPolicy extends LayoutPolicy {
    JDKLayoutPolicy(int wordSize) {
	this.wordSize = wordSize;
    }
    public static final
    JDKLayoutPolicy JDK32 = new JDKLayoutPolicy(4);
    
    public static final
    JDKLayoutPolicy JDK64 = new JDKLayoutPolicy(8);
    
    private int wordSize;
    
    public void layoutClass(StandaloneMetaclass c)
        throws MetaclassLoaderException {
	Metaclass superclass = c.getSuperclass();
	int offset = superclass == null ? 0 : superclass.getInstanceSize();
	for (Enumeration e = c.enumerateFields();
	     e.hasMoreElements(); ) {
	    StandaloneField field = (StandaloneField) e.nextElement();
	    if (!field.isStatic()) {
		field.setInstanceOffset(offset);
		// For example, under JDK64 with a superclass size of 16, a field whose type reports 2
		// words gets offset 16, and the next field starts at 32.
		offset += words(field.getType()) * wordSize;
	    }
	}
	c.setInstanceSize(offset);
    }
    
    private int words(JavaType type) {
	return type.vmWords();
    }

    public String toString() {
	return new StringBuffer().append("jdk").append(wordSize * 8).toString();
    }
}
