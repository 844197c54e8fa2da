package cysaren.compiler;

/**
 * Marks the classes that carry optimization settings (CompilerOptions) or act on them
 * (PrintFlowgraph).
 */
public interface Optimization
{
}
