// Stand-in for the session SDK's exception (the real one can't be had here).
package auth.sdk;

public class InvalidSessionException extends Exception {

	public InvalidSessionException (String msg)
	{
		super(msg);
	}
}
