/*
 * Looks up class files under a directory tree. forFile wraps the directory without checking that
 * it exists, so any failure shows up later, when findClass turns a dotted class name into a
 * relative path and opens it as a buffered DataInput. findClass returns null when the file cannot
 * be opened.
 */
package cysaren.metajava.standalone;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

class DirectoryClassSource extends ClassSource {
    private File directory;
    
    private DirectoryClassSource(File directory) {
	this.directory = directory;
    }

    public DataInput findClass(String classname) {
	try {
	    String name = filename(classname);
	    return new DataInputStream(
		    new BufferedInputStream(
		      new FileInputStream(
			new File(directory, name))));
	} catch (Exception e) {
	    return null;
	}
    }
    
    /**
     * The platform path separator, read once when the class is initialised.
     */
    private static final String pathsep =
	System.getProperty("file.separator");

    /**
     * Splits the name at each dot and joins the parts with pathsep. Where the separator is "/",
     * "a.b.C" becomes "a/b/C.class", resolved relative to the directory.
     */
    private static String filename(String classname) {
	StringBuffer buffer = new StringBuffer();
	int pos = 0;
	while (true) {
	    if (pos > 0) {
		buffer.append(pathsep);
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
	return new DirectoryClassSource(file);
    }

    public String toString() {
	return new StringBuffer()
	    .append("{DirectoryClassSource ")
	    .append(directory)
	    .append("}").toString();
    }

}
