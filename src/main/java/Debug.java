/*
 * Sends debug messages to stderr through printme or appends them to a file in the temp directory
 * through printfile, silently until set_debug_string, whatever its argument, turns both on.
 */
import java.io.FileWriter;
import java.io.IOException;

// Debug output, off until set_debug_string turns it on.
public class Debug {

	static final String	DEBUG_FILE = System.getProperty("java.io.tmpdir") + "/SettingsGUI.debug";

	private static boolean	on = false;

	public static void set_debug_string (String s)
	{
		on = true;
	}

	public static void printme (String msg)
	{
		if (on)
			System.err.println(msg);
	}

	public static synchronized void printfile (String msg)
	{
		if (!on)
			return;

		try (FileWriter fw = new FileWriter(DEBUG_FILE, true)) {
			fw.write(msg);
		} catch (IOException x) {
			System.err.println(x);
		}
	}
}
