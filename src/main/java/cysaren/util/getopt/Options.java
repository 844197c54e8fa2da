package cysaren.util.getopt;

import cysaren.util.Vector;

/**
 * The result of parsing a command line: the value of every option of the parser, and the other
 * arguments in order.
 *
 * <p>The syntax is:
 * <ul>
 * <li>--name, or for an option that takes a parameter --name=VALUE or --name VALUE. A long name
 *     may be shortened to any prefix that names one option only; a name given in full wins over
 *     the longer names it is a prefix of.
 * <li>-c, or for an option that takes a parameter -cVALUE or -c VALUE.
 * <li>-name, when the text after the dash is a long name in full, is the same as --name (this is
 *     the form older documentation uses, e.g. "-method main -trace").
 * <li>-- ends the options; everything after it is an argument. So is a lone "-".
 * </ul>
 */
public final class Options
{
    /**
     * Parses the arguments with copies of the parser's options, so the parser can be used again.
     */
    Options(OptionParser parser, String[] arguments)
    {
	Option[] parserOptions = parser.getOptions();
	this.options = new Option[parserOptions.length];
	for (int i = 0; i < parserOptions.length; i++) {
	    this.options[i] = parserOptions[i].copy();
	    this.options[i].setParser(parser);
	}
	this.parser = parser;

	Vector rest = new Vector();
	int i = 0;
	while (i < arguments.length) {
	    String argument = arguments[i++];
	    if (argument.equals("--")) {
		while (i < arguments.length)
		    rest.add(arguments[i++]);
	    }
	    else if (argument.startsWith("--")) {
		i = parseLong(argument.substring(2), arguments, i);
	    }
	    else if (argument.startsWith("-") && argument.length() > 1) {
		if (argument.length() > 2 &&
		    findExact(longName(argument.substring(1))) != null)
		    i = parseLong(argument.substring(1), arguments, i);
		else
		    i = parseShort(argument.substring(1), arguments, i);
	    }
	    else {
		rest.add(argument);
	    }
	}

	this.arguments = new String[rest.size()];
	rest.copyInto(this.arguments);
    }


    /**
     * The name part of "name=VALUE".
     */
    private static String longName(String text)
    {
	int equals = text.indexOf('=');
	return equals < 0 ? text : text.substring(0, equals);
    }


    /**
     * text is the argument without its dashes; next is the index of the argument after it. Returns
     * the index of the first argument not used.
     */
    private int parseLong(String text, String[] arguments, int next)
    {
	String name = longName(text);
	String parameter = null;
	if (name.length() < text.length())
	    parameter = text.substring(name.length() + 1);

	Option option = findLong(name);
	if (option.hasParameter()) {
	    if (parameter == null) {
		if (next >= arguments.length)
		    throw new OptionParameterRequiredError(this.parser, option.getName());
		parameter = arguments[next++];
	    }
	    option.parseParameter(parameter);
	}
	else {
	    if (parameter != null)
		throw new OptionParameterProhibitedError(this.parser, option.getName());
	    option.setOption();
	}
	return next;
    }


    /**
     * text is the argument without its dash: the character, then perhaps the parameter.
     */
    private int parseShort(String text, String[] arguments, int next)
    {
	char character = text.charAt(0);
	Option option = null;
	for (int i = 0; i < this.options.length && option == null; i++) {
	    if (this.options[i].matches(character))
		option = this.options[i];
	}
	if (option == null)
	    throw new OptionNotFoundError(this.parser, character);

	if (option.hasParameter()) {
	    String parameter;
	    if (text.length() > 1)
		parameter = text.substring(1);
	    else if (next < arguments.length)
		parameter = arguments[next++];
	    else
		throw new OptionParameterRequiredError(this.parser, character);
	    option.parseParameter(parameter);
	}
	else {
	    if (text.length() > 1)
		throw new OptionParameterProhibitedError(this.parser, character);
	    option.setOption();
	}
	return next;
    }


    private Option findExact(String name)
    {
	for (int i = 0; i < this.options.length; i++) {
	    if (this.options[i].matches(name))
		return this.options[i];
	}
	return null;
    }


    /**
     * The option with this name, or else the only one whose name starts with it.
     */
    private Option findLong(String name)
    {
	Option option = findExact(name);
	if (option != null)
	    return option;

	for (int i = 0; i < this.options.length; i++) {
	    if (this.options[i].getName().startsWith(name)) {
		if (option != null)
		    throw new AmbiguousOptionError(this.parser, name,
						   option, this.options[i]);
		option = this.options[i];
	    }
	}
	if (option == null)
	    throw new OptionNotFoundError(this.parser, name);
	return option;
    }


    /**
     * The option of this exact name. Asking for a name the parser lacks, or for a value of the
     * wrong kind, is a fault of the program.
     */
    private Option getOption(String name)
    {
	Option option = findExact(name);
	if (option == null)
	    throw new InternalOptionError("no option --" + name);
	return option;
    }


    public boolean getBooleanValue(String name)
    {
	Option option = getOption(name);
	if (! (option instanceof BooleanOption))
	    throw new InternalOptionError(option + ": not a boolean option");
	return ((BooleanOption) option).getValue();
    }


    public int getIntegerValue(String name)
    {
	Option option = getOption(name);
	if (! (option instanceof IntegerOption))
	    throw new InternalOptionError(option + ": not an integer option");
	return ((IntegerOption) option).getValue();
    }


    public String getStringValue(String name)
    {
	Option option = getOption(name);
	if (! (option instanceof StringOption))
	    throw new InternalOptionError(option + ": not a string option");
	return ((StringOption) option).getValue();
    }


    /**
     * null if the option never occurred.
     */
    public String[] getArrayValue(String name)
    {
	Option option = getOption(name);
	if (! (option instanceof ArrayOption))
	    throw new InternalOptionError(option + ": not an array option");
	return ((ArrayOption) option).getValue();
    }


    /**
     * The arguments that are not options, in the order given.
     */
    public String[] getArguments()
    {
	return this.arguments;
    }


    private final OptionParser parser;

    private final Option[] options;

    private final String[] arguments;
}
