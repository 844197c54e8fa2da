/*
 * Describes a code generation target by architecture code, version and features, the three values
 * CodeStream packs into its header word. A descriptor comes from the constructor, from forName for
 * two named targets, or from forSelf, which queries a native library about the running machine and
 * caches the answer.
 */
package cysaren.machinecode;

import cysaren.compiler.InternalCompilerError;

public class ProcessorInfo
{
    public static final int INTEL86 = 86;
    public static final int ALPHA = 64;
    public static final int MOTOROLA68K = 68;

    private final int architecture;
    private final int version;
    private final int features;

    /**
     * Cached result of forSelf, created on its first call.
     */
    private static ProcessorInfo self;

    public ProcessorInfo(int architecture, int version, int features)
    {
        this.architecture = architecture;
        this.version = version;
        this.features = features;
    }

    public final int getArchitecture()
    {
        return architecture;
    }

    public String getArchitectureName()
    {
        // Any code other than the three constants throws, including one returned by the native
        // probe.
        switch (getArchitecture()) {
        case ALPHA: return "alpha";
        case INTEL86: return "intel86";
        case MOTOROLA68K: return "motorola68k";
        default:
            throw new InternalCompilerError(
              "unknown architecture code: " +
              getArchitecture());
	}
    }

    public final int getVersion()
    {
        return version;
    }

    public final int getFeatures()
    {
        return features;
    }

    /**
     * Synchronized so the native library is loaded and the descriptor built once, even when first
     * calls run concurrently.
     */
    public synchronized static ProcessorInfo forSelf()
    {
        if (self == null) {
            System.loadLibrary("machinecode");
            self = new ProcessorInfo(getCurrentArchitecture(),
                                     getCurrentVersion(),
                                     getCurrentFeatures());
        }
        return self;
    }

    private native static int getCurrentArchitecture();
    private native static int getCurrentVersion();
    private native static int getCurrentFeatures();

    /**
     * Only intel86 and alpha are accepted, both with version and features 0; the Motorola code
     * cannot be built this way.
     */
    public static ProcessorInfo forName(String name)
    {
        if (name.equals("intel86"))
            return new ProcessorInfo(INTEL86, 0, 0);
        if (name.equals("alpha"))
            return new ProcessorInfo(ALPHA, 0, 0);
        throw new InternalCompilerError(name +
          ": unknown architecture (use alpha or intel86)");
    }

    public static void main(String[] args)
    {
        System.out.println(forSelf().getArchitectureName());
    }
}
