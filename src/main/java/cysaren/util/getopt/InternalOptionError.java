package cysaren.util.getopt;

/**
 * A misuse of the option classes by the program itself (a duplicate option, an unknown name
 * asked for), not a mistake of the user. It is not an OptionError, so parseOrExit does not catch
 * it.
 */
public class InternalOptionError
    extends Error
{
    public InternalOptionError(String message)
    {
	super(message);
    }
}
