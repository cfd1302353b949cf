// Stand-in for the session SDK's log (the real one can't be had here): handed on to
// java.util.logging.
package auth.sdk;

import java.util.logging.Logger;

public class Log {

	private static final Logger	logger = Logger.getLogger("auth.sdk");

	public static void unexpectedError (String msg)
	{
		logger.severe(msg);
	}
}
