package cysaren.metajava;

/**
 * The leading items of a class file, and the one version the standalone world reads.
 */
public interface Magic {
    int JAVA_MAGIC = 0xCAFEBABE;
    int JAVA_VERSION = 45;
    int JAVA_MINOR_VERSION = 3;
}
