package cysaren.javaops;

import cysaren.compiler.java.MethodProperties;

/**
 * An op that contributes to the properties of the method it is in.
 */
public interface PropertySetter {
   void setProperties(MethodProperties properties);
}
