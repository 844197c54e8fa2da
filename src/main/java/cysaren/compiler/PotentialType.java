package cysaren.compiler;

/**
 * A type, or a placeholder for one that is computed later (ssakit's DeferredType). Values hold
 * either until their types are resolved.
 */
public interface PotentialType
{
}
