// Stand-in for the session SDK's option parser (the real one can't be had here); the parsing
// itself is handed on to GNU getopt.
package auth.sdk;

import gnu.getopt.Getopt;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParseOptions {

	// the option that was unknown or lacked its argument; such an option is seen under '?'
	public char	errorOpt;

	private Map<Character, Object>	options = new LinkedHashMap<Character, Object>();

	public ParseOptions (String args[], String optstring)
	{
		Getopt g = new Getopt("SettingsGUI", args, optstring);
		g.setOpterr(false);

		int c;
		while ((c = g.getopt()) != -1) {
			if (c == '?' && !options.containsKey('?'))
				errorOpt = (char)g.getOptopt();
			options.put((char)c, g.getOptarg());
		}
	}

	// the options seen, as Characters
	public Enumeration keys ()
	{
		return Collections.enumeration(options.keySet());
	}

	// the option's argument, null for none
	public Object getValue (Character c)
	{
		return options.get(c);
	}
}
