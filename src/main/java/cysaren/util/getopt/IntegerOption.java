/*
 * An option taking an integer parameter; it holds the given default until parseParameter replaces
 * it, and each later occurrence overwrites the previous value.
 */
package cysaren.util.getopt;

public class IntegerOption
    extends Option
{
    public IntegerOption(String optionName, int shortOptionName,
			 int defaultArgument, String description)
    {
	super(optionName, shortOptionName, description);
	this.value = defaultArgument;
    }
  

    public IntegerOption(String optionName, int defaultArgument,
			 String description)
    {
	super(optionName, description);
	this.value = defaultArgument;
    }
  

    public int getValue()
    {
	return this.value;
    }
    

    public boolean hasParameter()
    {
	return true;
    }
    

    public void parseParameter(String parameter)
    {
	try {
	    // "42" becomes 42, while "4x" raises OptionFormatException naming this option and the raw
	    // text, with the parser taken from setParser.
	    this.value = Integer.parseInt(parameter);
	}
	catch (NumberFormatException exception) {
	    throw new OptionFormatException(this.getParser(), this.getName(),
					    parameter);
	}
    }
    

    public String toString()
    {
	return super.toString() + "=" + getValue();
    }
  

    private int value;
}
