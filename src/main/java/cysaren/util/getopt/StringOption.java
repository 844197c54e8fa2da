/*
 * An option whose parameter text is kept verbatim, starting from the given default; each
 * occurrence replaces the previous value, so the last one on the command line wins.
 */
package cysaren.util.getopt;

public class StringOption
    extends Option
{
    public StringOption(String optionName, int shortOptionName,
			String defaultArgument, String description)
    {
	super(optionName, shortOptionName, description);
	this.value = defaultArgument;
    }
  

    public StringOption(String optionName, String defaultArgument,
			String description)
    {
	super(optionName, description);
	this.value = defaultArgument;
    }
  

    public String getValue()
    {
	return this.value;
    }
  

    public boolean hasParameter()
    {
	return true;
    }


    public void parseParameter(String parameter)
    {
	this.value = parameter;
    }


    public String toString()
    {
	return super.toString() + "=" + getValue();
    }
  

    private String value;
}
