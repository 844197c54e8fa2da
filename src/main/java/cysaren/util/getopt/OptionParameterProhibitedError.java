/*
 * Error reporting that an option does not accept parameters, worded as option --name or option -c
 * depending on which form was used.
 */
package cysaren.util.getopt;

public class OptionParameterProhibitedError extends OptionError
{
    public OptionParameterProhibitedError(OptionParser parser,
					  String optionName)
    {
	super(parser, "option --" + optionName +
	      " does not accept parameters");
    }
    

    public OptionParameterProhibitedError(OptionParser parser,
					  char characterName)
    {
	super(parser, "option -" + characterName +
	      " does not accept parameters");
    }    
}
