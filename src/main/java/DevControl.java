import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

// Reads and writes the unit's numbered settings through its settings service, one request a
// line over TCP: "get" is answered by one line of the NUM_DEVS values, "set N V" by "ok".
// A polling thread hands each value that changed on the unit to the GUI.
public class DevControl {

	static final int	POLL_INTERVAL = 1000;	// in milliseconds
	static final int	READ_TIMEOUT = 3000;	// in milliseconds

	private final SettingsGUI	gui;
	private final String		host;
	private final int		port;

	/**
	 * Opened in request and dropped by disconnect. null means no connection. Used only while
	 * holding this object's lock.
	 */
	private Socket		sock;
	private BufferedReader	in;
	private OutputStream	out;

	// the last value the unit gave for each setting
	private short		newt_value[] = new short[SettingsGUI.NUM_DEVS];
	// true until a read has handed every value to the GUI
	private boolean		fresh = true;
	/**
	 * True from a failed get until a get succeeds, so the error is posted once for each loss.
	 */
	private boolean		lost = false;
	private boolean		polling = false;

	public DevControl (SettingsGUI gui, String host, int port)
	{
		this.gui = gui;
		this.host = (host == null) ? "localhost" : host;
		this.port = (port == -1) ? SettingsGUI.DEFAULT_PORT : port;

		Thread t = new Thread() {
			public void run () {
				poll_loop();
			}
		};
		t.setName("DevControl");
		// A daemon thread, so polling never keeps the JVM running.
		t.setDaemon(true);
		t.start();
	}

	public synchronized void poll_continue ()
	{
		polling = true;
		notifyAll();
	}

	public synchronized void poll_pause ()
	{
		polling = false;
	}

	public synchronized int get_newt_value (int n)
	{
		return newt_value[n];
	}

	public void gui_control_changed (int n, int value)
	{
		Debug.printme("DevControl: set " + n + " " + value);

		// Under the lock, so a set and a poll's get never mix on the one socket.
		synchronized (this) {
			// Stored before sending, so the next poll does not report this value back as a change.
			// Values outside the short range wrap.
			newt_value[n] = (short)value;
			try {
				request("set " + n + " " + value);
			} catch (IOException x) {
				Debug.printme("DevControl: set failed: " + x);
				// The next request reconnects. Loss is reported to the GUI only by the polling
				// thread.
				disconnect();
			}
		}
	}

	public synchronized void dump_a_rama (int n)
	{
		for (int i = 0; i < SettingsGUI.NUM_DEVS; i++) {
			if (n == -1 || n == i)
				System.out.println("setting " + i + " = " + newt_value[i]);
		}
	}

	// one request and its answer; connects first when there is no connection
	private String request (String line) throws IOException
	{
		if (sock == null) {
			sock = new Socket(host, port);
			// A unit that stops answering makes readLine throw instead of holding the lock
			// forever.
			sock.setSoTimeout(READ_TIMEOUT);
			in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "US-ASCII"));
			out = sock.getOutputStream();
		}

		out.write((line + "\n").getBytes("US-ASCII"));
		out.flush();

		String answer = in.readLine();
		// End of stream: the unit closed the connection.
		if (answer == null)
			throw new IOException("connection closed by the unit");
		return answer;
	}

	private void disconnect ()
	{
		try {
			if (sock != null)
				sock.close();
		} catch (IOException x) {
		}
		// Cleared even when close fails, so the next request opens a new connection.
		sock = null;
	}

	private void poll_loop ()
	{
		for (;;) {
			try {
				synchronized (this) {
					// wait releases the lock. The loop checks polling again after each wake-up
					// from poll_continue's notifyAll.
					while (!polling)
						wait();
				}
				poll_once();
				// Sleeps outside the lock, so sets can go out between polls.
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException x) {
				return;
			}
		}
	}

	private void poll_once ()
	{
		final short got[] = new short[SettingsGUI.NUM_DEVS];
		final boolean changed[] = new boolean[SettingsGUI.NUM_DEVS];
		final boolean found;

		synchronized (this) {
			try {
				// RuntimeException covers a short reply (NoSuchElementException) and a non-number
				// (NumberFormatException). Tokens after NUM_DEVS are ignored.
				StringTokenizer st = new StringTokenizer(request("get"));
				for (int i = 0; i < got.length; i++)
					got[i] = Short.parseShort(st.nextToken());
			} catch (IOException | RuntimeException x) {
				Debug.printme("DevControl: get failed: " + x);
				disconnect();
				if (!lost) {
					lost = true;
					// The first good read after a loss then hands every value to the GUI.
					fresh = true;
					// GUI changes run on the event thread. invokeLater does not wait, so the lock
					// is not held across them.
					EventQueue.invokeLater(new Runnable() {
						public void run () {
							for (int i = 0; i < SettingsGUI.NUM_DEVS; i++)
								gui.set_control_state(i, false);
							gui.post_error("Errors.Device.Unreachable");
						}
					});
				}
				return;
			}

			// Read under the lock for the Runnable below, which runs later on the event thread.
			found = lost;
			lost = false;
			for (int i = 0; i < got.length; i++) {
				// While fresh is set, every slot counts as changed.
				changed[i] = fresh || got[i] != newt_value[i];
				newt_value[i] = got[i];
			}
			fresh = false;
		}

		// got and changed are local and not written after this point, so the event thread can read
		// them without the lock.
		EventQueue.invokeLater(new Runnable() {
			public void run () {
				// Controls are re-enabled and errors cleared before the values arrive.
				if (found) {
					gui.unpost_all_errors();
					for (int i = 0; i < SettingsGUI.NUM_DEVS; i++)
						gui.set_control_state(i, true);
				}
				for (int i = 0; i < SettingsGUI.NUM_DEVS; i++) {
					if (changed[i])
						gui.set_control_value(i, got[i]);
				}
			}
		});
	}
}
