// Stand-in for the session service's token (the service can't be had here). The session is
// described by environment variables: SESSION_TOKEN (the token's name), SESSION_CID (the
// unit id) and SESSION_PERSONAL ("true" for a personal token). A system property of the same
// name takes the variable's place where it is set.
package auth.sdk;

public class Token {

	private String	name;
	private String	cid;
	private boolean	personal;

	public Token () throws InvalidSessionException
	{
		name = setting("SESSION_TOKEN");
		if (name == null || name.isEmpty())
			throw new InvalidSessionException("no session token (SESSION_TOKEN is not set)");
		cid = setting("SESSION_CID");
		personal = "true".equals(setting("SESSION_PERSONAL"));
	}

	static String setting (String key)
	{
		String v = System.getProperty(key);
		return (v != null) ? v : System.getenv(key);
	}

	public String getName ()
	{
		return name;
	}

	// null when no unit id is set
	public String getCID ()
	{
		return cid;
	}

	public boolean isPersonal ()
	{
		return personal;
	}
}
