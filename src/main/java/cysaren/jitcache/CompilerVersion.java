package cysaren.jitcache;

/**
 * The JIT compiler version, used to validate cache files.
 */
public
interface CompilerVersion {
    /**
     * Cache files carrying a different number fail validation, so change it whenever generated
     * code changes.
     */
    int COMPILER_VERSION =              6;
}
