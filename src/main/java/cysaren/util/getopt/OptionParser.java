/*
 * Holds a program's option definitions and usage line, rejects duplicate names and characters when
 * built, and hands argument parsing to Options through parse. parseOrExit turns any OptionError
 * into a message on standard error and exit status 1. printUsage lists the options in aligned
 * columns.
 */
package cysaren.util.getopt;

import java.io.PrintStream;

public class OptionParser
{
    public OptionParser(String program, String argumentString,
			Option[] options)
    {
	this.usage = (program + " " + argumentString);
	this.options = options;
	this.ensureUniqueness();
    }


    /**
     * Returns the stored array itself, which is also the array that was passed to the constructor.
     */
    Option[] getOptions()
    {
	return this.options;
    }
      

    public Options parse(String[] arguments)
    {
	return new Options(this, arguments);
    }


    public Options parseOrExit(String[] arguments)
    {
	try {
	    return parse(arguments);
	}
	catch (OptionError optionError) {
	    optionError.printMessage(System.err);
	    System.exit(1);
	    // Never reached after System.exit; it only satisfies the compiler.
	    return null;
	}
    }


    public final String getUsageMessage()
    {
	return this.usage;
    }
  

    public void printUsage(PrintStream stream)
    {
	stream.println("usage: " + this.usage);
	stream.println();
	stream.println("options are:");
      
	String[] optionNames = new String[this.options.length];
	int maxLength = 0;
	for (int i = 0; i < this.options.length; i++) {
	    Option option = this.options[i];
	    String optionName = option.getName();
	    // Parameter-taking options show as name VALUE; the longest label sets the column where
	    // every description starts, e.g. --size VALUE  Size (-s).
	    optionNames[i] = (! option.hasParameter() ? optionName :
			      optionName + " VALUE");
	    if (optionNames[i].length() > maxLength)
		maxLength = optionNames[i].length();
	}
	for (int i = 0; i < this.options.length; i++) {
	    Option option = this.options[i];
	    stream.print("  --" + optionNames[i] + "  ");
	    for (int j = optionNames[i].length(); j < maxLength; j++)
		stream.print(" ");
	    stream.print(option.getDescription());
	    if (option.hasCharacter())
		stream.print(" (-" + option.getCharacter() + ")");
	    stream.println();
	}
    }
  

    private void ensureUniqueness()
    {
	// Compares each pair once (j < i); options without a short character never collide on
	// characters.
	for (int i = 0; i < this.options.length; i++) {
	    Option option1 = this.options[i];
	    for (int j = 0; j < i; j++) {
		Option option2 = this.options[j];
		if (option1.getName().equals(option2.getName())) {
		    throw new InternalOptionError("duplicate option name: --" +
						  option2.getName());
		}
		if (option1.hasCharacter() &&
		    option2.hasCharacter() &&
		    option1.getCharacter() == option2.getCharacter()) {
		    throw new InternalOptionError
			("duplicate option character: -" +
			 option2.getCharacter());
		}
	    }
	}
    }
  

    private final Option[] options;
    
    private final String usage;
}
