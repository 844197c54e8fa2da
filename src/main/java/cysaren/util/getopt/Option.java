/*
 * Base type for command-line options: each has a long name, an optional one-character short name,
 * a description and a reference to its parser. Subclasses declare through hasParameter whether a
 * value follows, then override parseParameter for options that take one or setOption for those
 * that do not. The base versions of both only throw InternalOptionError, saying which of the two
 * cases the subclass failed to cover.
 */
package cysaren.util.getopt;

public abstract class Option
    implements Cloneable
{
    protected Option(String name, int shortName, String description)
    {
	// Short names must fit in a char, because getCharacter narrows them; -1 is reserved as
	// NO_CHARACTER for options built without one.
	if (shortName < 0 || shortName > 0xFFFF) {
	    throw new InternalOptionError("illegal character value: " +
					  shortName);
	}

	this.name = name;
	this.character = shortName;
	this.description = description;
    }
  

    protected Option(String name, String description)
    {
	this.name = name;
	this.character = NO_CHARACTER;
	this.description = description;
    }
  

    public Option copy()
    {
	try {
	    // Object.clone copies fields shallowly, so the copy keeps the same parser reference until
	    // setParser is called on it.
	    return (Option) clone();
	}
	catch (CloneNotSupportedException exception) {
	    throw new InternalOptionError("can't happen");
	}
    }


    public OptionParser getParser()
    {
	return this.parser;
    }


    public void setParser(OptionParser parser)
    {
	this.parser = parser;
    }


    public final String getName()
    {
	return this.name;
    }
  

    public final boolean hasCharacter()
    {
	return this.character != NO_CHARACTER;
    }
  

    public final char getCharacter()
    {
	if (! hasCharacter()) {
	    throw new InternalOptionError(this + ": no shorthand character"
					  + " available");
	}
    
	return (char) this.character;
    }
  

    public final String getDescription()
    {
	return this.description;
    }


    public boolean matches(String optionName)
    {
	return this.getName().equals(optionName);
    }


    public boolean matches(char optionCharacter)
    {
	return (this.hasCharacter() &&
		this.getCharacter() == optionCharacter);
    }


    public abstract boolean hasParameter();
  

    public void parseParameter(String parameter)
    {
	if (! this.hasParameter()) {
	    throw new InternalOptionError(this + ": does not accept parameters");
	}
    
	throw new InternalOptionError(this
				      + ": does not define parseParameter method");
    }
    
  
    public void setOption()
    {
	if (this.hasParameter()) {
	    throw new InternalOptionError(this + ": requires a parameter");
	}
    
	throw new InternalOptionError(this
				      + ": does not define setOption method");
    }
    
  
    public String toString()
    {
	String className = this.getClass().getName();
	int dotIndex = className.lastIndexOf('.');
    
	// Uses the simple class name, giving for example IntegerOption(--size,-s); subclasses append
	// =value.
	StringBuffer buffer = new StringBuffer(dotIndex < 0 ?
					       className :
					       className.substring(dotIndex + 1));
	buffer.append("(--");
	buffer.append(this.getName());
	if (this.hasCharacter()) {
	    buffer.append(",-");
	    buffer.append(this.getCharacter());
	}
	buffer.append(")");
    
	return buffer.toString();
    }

  
    private OptionParser parser;


    private final String name;

    private static final int NO_CHARACTER = -1;
    private final int character;


    private final String description;
}
