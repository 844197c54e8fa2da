/*
 * A flag option without a parameter: it starts false and setOption turns it true, so repeating the
 * flag changes nothing, and no method sets it back to false.
 */
package cysaren.util.getopt;

public class BooleanOption
    extends Option
{
    public BooleanOption(String optionName, int shortOptionName,
			 String description)
    {
	super(optionName, shortOptionName, description);
    }
  

    public BooleanOption(String optionName, String description)
    {
	super(optionName, description);
    }
  

    public boolean getValue()
    {
	return this.value;
    }
    

    public boolean hasParameter()
    {
	return false;
    }
    

    public void setOption()
    {
	this.value = true;
    }
    

    public String toString()
    {
	return super.toString() + "=" + getValue();
    }
  

    private boolean value = false;
}
