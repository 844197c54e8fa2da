/*
 * Error reporting a missing parameter, e.g. option --size requires a parameter, or option -s
 * requires a parameter for the short form.
 */
package cysaren.util.getopt;

public class OptionParameterRequiredError
    extends OptionError
{
    public OptionParameterRequiredError(OptionParser parser,
					String optionName)
    {
	super(parser, "option --" + optionName + " requires a parameter");
    }
    
  
    public OptionParameterRequiredError(OptionParser parser,
					char characterName)
    {
	super(parser, "option -" + characterName + " requires a parameter");
    }
}
