package cysaren.util.getopt;

import java.io.PrintStream;

/**
 * A mistake in the options a user gave. It is unchecked; OptionParser.parseOrExit reports it and
 * exits.
 */
public class OptionError
    extends RuntimeException
{
    public OptionError(OptionParser parser, String message)
    {
	super(message);
	this.parser = parser;
    }


    /**
     * Prints the message and then the usage line of the parser, e.g.
     * "option --foo not found" and "usage: Tool [OPTIONS...] CLASS...".
     */
    public void printMessage(PrintStream stream)
    {
	stream.println(this.getMessage());
	if (this.parser != null)
	    stream.println("usage: " + this.parser.getUsageMessage());
    }


    private final OptionParser parser;
}
