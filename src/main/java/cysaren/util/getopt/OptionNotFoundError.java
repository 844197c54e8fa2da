/*
 * Error for an unknown option, worded as option --foo not found or option -f not found.
 */
package cysaren.util.getopt;

public class OptionNotFoundError extends OptionError {
    public OptionNotFoundError(OptionParser parser, String optionName)
    {
	super(parser, "option --" + optionName + " not found");
    }
    

    public OptionNotFoundError(OptionParser parser, char character)
    {
	super(parser, "option -" + character + " not found");
    }
}
