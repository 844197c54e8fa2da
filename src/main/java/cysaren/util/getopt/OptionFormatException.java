/*
 * Error for a parameter that cannot be read, e.g. option --size: bad parameter value (4x).
 */
package cysaren.util.getopt;

public class OptionFormatException extends OptionError
{
    public OptionFormatException(OptionParser parser, String optionName,
				 String parameter)
    {
	super(parser, "option --" + optionName + ": bad parameter value" +
	      " (" + parameter + ")");
    }
}
