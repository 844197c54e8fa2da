/*
 * A long option that always takes a parameter and collects every occurrence in order; getValue
 * returns them as a new String array, or null when the option was never given.
 */
package cysaren.util.getopt;

import java.util.Arrays;

import cysaren.util.Vector;

public class ArrayOption
    extends Option
{
    public ArrayOption(String optionName, int shortOptionName,
  		   String description)
    {
	super(optionName, shortOptionName, description);
    }
  
  
    public ArrayOption(String optionName, String description)
    {
	super(optionName, description);
    }

    
    public String[] getValue()
    {
	if (this.values == null) return null;
	String[] result = new String[this.values.size()];
	for (int i = 0; i < result.length; i++) {
	    result[i] = (String) this.values.get(i);
	}
	return result;
    }
  

    public boolean hasParameter()
    {
	return true;
    }


    public void parseParameter(String parameter)
    {
	// The list is created on first use, which is what lets getValue tell never given (null) from
	// given.
	if (this.values == null) this.values = new Vector();
	this.values.add(parameter);
    }
  
    
    public String toString()
    {
	return super.toString() + "=" + Arrays.toString(getValue());
    }


    private Vector values = null;
}
