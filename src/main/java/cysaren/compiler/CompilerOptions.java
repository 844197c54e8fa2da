/*
 * Holds the compiler's tuning settings: four integer limits and six on/off switches, each starting
 * at a fixed default and changed through its setter or its enable/disable pair. Settings arrive as
 * name/value text, either one at a time through setOption or in bulk from a Properties table. In
 * the bulk case the constructor strips a shared prefix and forwards each matching entry to
 * setOption, which parses the text and calls the matching setter. Every field is a primitive, so
 * copy yields an independent duplicate. toString renders all ten values on one line, which main
 * prints.
 */
package cysaren.compiler;

import java.util.Enumeration;
import java.util.Properties;

public class CompilerOptions implements Optimization, Cloneable
{
  /**
   * Reads the values through the getters, in field declaration order. The labels are the
   * getter-style names, not the keys setOption accepts: "useDebugNames" here corresponds to the
   * key "debugNames".
   */
  public String toString()
  {
    return "(optimizationLevel = " + getOptimizationLevel() + ", " +
	    "inliningThreshold = " + getInliningThreshold() + ", " +
	    "maximumDepth = " + getMaximumDepth() + ", " +
	    "consistencyCheckThreshold = " + getConsistencyCheckThreshold() + ", " +
	    "useMemoryTiming = " + useMemoryTiming() + ", " +
	    "useCycleCounting = " + useCycleCounting() + ", " +
	    "useMethodCounting = " + useMethodCounting() + ", " +
	    "useDebugNames = " + useDebugNames() + ", " +
	    "useExtendedPrecision = " + useExtendedPrecision() + ", " +
	    "useStaticInlining = " + useStaticInlining() + ")";
  }

  /**
   * Leaves every option at its field default: optimization level 1, inlining threshold 50, maximum
   * depth 1000, check threshold 200, debug names and static inlining on, and the rest off.
   */
  public CompilerOptions()
  {}

  /**
   * Applies every property named prefix + option and passes the rest of the name to setOption. For
   * prefix "cysaren.compiler", "cysaren.compiler.maximumDepth=500" sets maximumDepth to 500. A
   * bad number throws NumberFormatException. A bad boolean throws InternalCompilerError.
   */
  public CompilerOptions(Properties properties, String prefix)
  {
    // The appended dot makes the remainder a bare option name. With prefix "cysaren.compiler", the
    // key "cysaren.compiler.debugNames" leaves "debugNames" rather than ".debugNames", which
    // setOption would only warn about.
    if (!prefix.endsWith("."))
      prefix = prefix + ".";

    // propertyNames also yields keys held in the table's defaults. Keys without the prefix are
    // skipped silently, while prefixed keys with an unrecognised remainder reach setOption and
    // print a warning.
    for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      if (name.startsWith(prefix))
	setOption(name.substring(prefix.length()), properties.getProperty(name));
    }
  }

  /**
   * Matches the name exactly and case-sensitively. Integers go through Integer.parseInt, so "0x10"
   * or " 5" throws NumberFormatException, and no range is checked, so negative values are stored
   * as given. An unknown name prints a warning to standard error and changes nothing.
   */
  public void setOption(String name, String value)
  {
    if (name.equals("optimizationLevel"))
      setOptimizationLevel(Integer.parseInt(value));
    else if (name.equals("inliningThreshold"))
      setInliningThreshold(Integer.parseInt(value));
    else if (name.equals("maximumDepth"))
      setMaximumDepth(Integer.parseInt(value));
    else if (name.equals("consistencyCheckThreshold"))
      setConsistencyCheckThreshold(Integer.parseInt(value));
    else if (name.equals("memoryTiming"))
    {
      if (parseBoolean(value))
        enableMemoryTiming();
      else
        disableMemoryTiming();
    }
    else if (name.equals("cycleCounting"))
    {
      if (parseBoolean(value))
        enableCycleCounting();
      else
        disableCycleCounting();
    }
    else if (name.equals("methodCounting"))
    {
      if (parseBoolean(value))
        enableMethodCounting();
      else
        disableMethodCounting();
    }
    else if (name.equals("debugNames"))
    {
      if (parseBoolean(value))
        enableDebugNames();
      else
        disableDebugNames();
    }
    else if (name.equals("extendedPrecision"))
    {
      if (parseBoolean(value))
        enableExtendedPrecision();
      else
        disableExtendedPrecision();
    }		
    else if (name.equals("staticInlining"))
    {
      if (parseBoolean(value))
        enableStaticInlining();
      else
        disableStaticInlining();
    }
    else
    {
      System.err.println("warning: unknown compiler option: " +
			 name + " = " + value);
    }
  }

  /**
   * Accepts four spellings each for true and false, ignoring case, so "ON" and "No" both work.
   * Anything else, such as "1" or "0", throws InternalCompilerError.
   */
  private boolean parseBoolean(String value)
  {
    if (value.equalsIgnoreCase("true") ||
        value.equalsIgnoreCase("t") ||
        value.equalsIgnoreCase("on") ||
        value.equalsIgnoreCase("yes"))
      return true;
    else if (value.equalsIgnoreCase("false") ||
	     value.equalsIgnoreCase("f") ||
	     value.equalsIgnoreCase("off") ||
	     value.equalsIgnoreCase("no"))
      return false;
    else
      throw new InternalCompilerError("illegal boolean value: " + value);
  }

  /**
   * clone copies every field, and all of them are primitives, so later changes to the copy leave
   * this object untouched. Because the class implements Cloneable, the catch branch is not
   * expected to run.
   */
  public CompilerOptions copy()
  {
    try {
      return (CompilerOptions) clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalCompilerError(e.getMessage());
    }
  }

  private int optimizationLevel = 1;
  public int getOptimizationLevel()
  {
    return optimizationLevel;
  }
  public void setOptimizationLevel(int value)
  {
    optimizationLevel = value;
  }

  private int inliningThreshold = 50;
  /**
   * Records whether the threshold was set explicitly, through setInliningThreshold or the
   * inliningThreshold option, rather than left at its default.
   */
  private boolean inliningThresholdSet = false;
  public int getInliningThreshold()
  {
    return inliningThreshold;
  }
  public void setInliningThreshold(int value)
  {
    inliningThreshold = value;
    inliningThresholdSet = true;
  }

  private int maximumDepth = 1000;
  public int getMaximumDepth()
  {
    return maximumDepth;
  }
  public void setMaximumDepth(int value)
  {
    maximumDepth = value;
  }

  private int consistencyCheckThreshold = 200;

  public int getConsistencyCheckThreshold()
  {
    return consistencyCheckThreshold;
  }
  public void setConsistencyCheckThreshold(int value)
  {
    consistencyCheckThreshold = value;
  }

  private boolean memoryTiming = false;
  public boolean useMemoryTiming()
  {
    return memoryTiming;
  }
  public void enableMemoryTiming()
  {
    memoryTiming = true;
  }
  public void disableMemoryTiming()
  {
    memoryTiming = false;
  }

  private boolean cycleCounting = false;
  private boolean methodCounting = false;

  public boolean useCycleCounting()
  { return cycleCounting; }

  public boolean useMethodCounting()
  { return methodCounting; }

  public void enableMethodCounting()
  { methodCounting = true; }

  public void disableMethodCounting()
  { methodCounting = false; }

  public void enableCycleCounting()
  { cycleCounting = true; }

  public void disableCycleCounting()
  { cycleCounting = false; }

  private boolean debugNames = true;
  public boolean useDebugNames()
  {
    return debugNames;
  }
  public void enableDebugNames()
  {
    debugNames = true;
  }
  public void disableDebugNames()
  {
    debugNames = false;
  }

  private boolean extendedPrecision = false;
  public boolean useExtendedPrecision()
  {
    return extendedPrecision;
  }
  public void enableExtendedPrecision()
  {
    extendedPrecision = true;
  }
  public void disableExtendedPrecision()
  {
    extendedPrecision = false;
  }

  private boolean staticInlining = true;
  public boolean useStaticInlining()
  {
    return staticInlining;
  }
  public void enableStaticInlining()
  {
    staticInlining = true;
  }
  public void disableStaticInlining()
  {
    staticInlining = false;
  }


  /**
   * Prints the options read from system properties, e.g. run with
   * -Dcysaren.compiler.debugNames=off.
   */
  public static void main(String[] args)
  {
    // Every JVM system property is passed in, but only keys beginning with "cysaren.compiler." are
    // applied.
    Properties properties = System.getProperties();

    CompilerOptions options = new CompilerOptions(properties, "cysaren.compiler");

    System.out.println(options);
  }
}
