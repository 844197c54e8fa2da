/*
 * Error whose message names a long option and two options it could refer to, e.g. option --ver is
 * ambiguous (--verbose, --version).
 */
package cysaren.util.getopt;

public class AmbiguousOptionError
    extends OptionError
{
    public AmbiguousOptionError(OptionParser parser, String optionName,
			  Option shortable1, Option shortable2)
    {
	super(parser, (("option --" + optionName) + " is ambiguous" +
		       " (--" + shortable1.getName() +
		       ", --" + shortable2.getName() + ")"));
    }
}
