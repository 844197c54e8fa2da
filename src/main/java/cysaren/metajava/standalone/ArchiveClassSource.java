/*
 * Looks up class files inside a zip archive: forFile opens the archive, and findClass maps a
 * dotted class name to a slash-separated entry name and returns a buffered DataInput over that
 * entry. Any exception, whether from opening the archive or from a missing entry, yields null
 * instead of propagating.
 */
package cysaren.metajava.standalone;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.util.zip.ZipFile;

class ArchiveClassSource extends ClassSource {
    private ZipFile archive;
    
    private ArchiveClassSource(ZipFile file) {
	archive = file;
    }

    public DataInput findClass(String name) {
	try {
	    return new DataInputStream(
	        new BufferedInputStream(
		    archive.getInputStream(
			archive.getEntry(
			    entryname(name)))));
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Splits the name at each dot and joins the parts with "/", so "java.lang.Object" becomes
     * "java/lang/Object.class" and a name with no dots just gains ".class".
     */
    private static String entryname(String classname) {
	StringBuffer buffer = new StringBuffer();
	int pos = 0;
	while (true) {
	    if (pos > 0) {
		buffer.append("/");
	    }
	    int nextpos = classname.indexOf('.', pos);
	    if (nextpos == -1) {
		buffer.append(classname.substring(pos));
		buffer.append(".class");
		return buffer.toString();
	    } else {
		buffer.append(classname.substring(pos, nextpos));
		pos = nextpos + 1;
	    }
	}
    }
    
    public static ClassSource forFile(File file) {
	try {
	    return new ArchiveClassSource(new ZipFile(file));
	} catch (Exception e) {
	    return null;
	}
    }

    public String toString() {
	return new StringBuffer()
	    .append("{ArchiveClassSource ")
	    .append(archive)
	    .append("}").toString();
    }
}
