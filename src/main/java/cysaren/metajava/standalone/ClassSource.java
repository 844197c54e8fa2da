package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.File;

/**
 * One entry of a class path: a directory tree of class files, or a zip or jar archive.
 */
abstract class ClassSource {

    /**
     * The source for a class path entry; null when it is neither a directory nor a readable
     * archive. An empty entry stands for the current directory.
     */
    static ClassSource forFile(String path) {
        File file = new File(path.length() == 0 ? "." : path);
        if (file.isDirectory())
            return DirectoryClassSource.forFile(file);
        else if (file.isFile())
            return ArchiveClassSource.forFile(file);
        else
            return null;
    }

    /**
     * The class file of the class with the given dotted name, or null if this source has none.
     */
    public abstract DataInput findClass(String name);
}
