// Stand-in for the session service's credential (the service can't be had here): the
// credential is the SESSION_CRED environment variable (or system property); unset means
// outside a session.
package auth.sdk;

public class SessionCred {

	private String	cred;

	public SessionCred () throws InvalidSessionException
	{
		cred = Token.setting("SESSION_CRED");
		if (cred == null)
			throw new InvalidSessionException("not in a session (SESSION_CRED is not set)");
	}

	public String getCred ()
	{
		return cred;
	}
}
