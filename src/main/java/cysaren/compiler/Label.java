package cysaren.compiler;

/**
 * A place in the emitted code that jumps can name. Each emitter makes its own kind with newLabel.
 */
public interface Label
{
}
