// Stand-in for the desktop unit's settings service (the device can't be had here). It holds the
// 24 settings as 16-bit values and speaks DevControl's plain text format, one request a line:
// "get" is answered by the values on one line, "set N V" by "ok". Each set is printed on
// stdout. Start: java -cp target/classes UnitStub [port]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

public class UnitStub {

	// mid-range volume, balance 32, treble and bass 6, standard resolution, mid-range video
	private static final short	value[] = {
		38, 8, 8, 0, 32,		// mic gain, line-in gain L/R, input select, monitor volume
		16, 32, 6, 6, 0, 0, 0,		// volume, balance, treble, bass, output select, mute, enhance
		0, 0, 0, 0, 0,			// -, -, resolution (standard), -, -
		128, 32, 64, 128, 0, 0, 0	// brightness, contrast, color, tint, filter, color trap, -
	};

	public static void main (String args[]) throws IOException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : SettingsGUI.DEFAULT_PORT;
		ServerSocket ss = new ServerSocket(port);

		System.out.println("unit stand-in listening on port " + port);
		for (;;) {
			final Socket s = ss.accept();
			new Thread() {
				public void run () {
					serve(s);
				}
			}.start();
		}
	}

	static void serve (Socket s)
	{
		try (Socket sock = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "US-ASCII"));
			PrintStream out = new PrintStream(sock.getOutputStream(), true, "US-ASCII");
			String line;

			while ((line = in.readLine()) != null)
				out.print(answer(line) + "\n");
		} catch (IOException x) {
			System.err.println(x);
		}
	}

	static String answer (String line)
	{
		StringTokenizer st = new StringTokenizer(line);
		String cmd = st.hasMoreTokens() ? st.nextToken() : "";

		synchronized (value) {
			if (cmd.equals("get")) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < value.length; i++)
					sb.append(i == 0 ? "" : " ").append(value[i]);
				return sb.toString();
			}
			if (cmd.equals("set") && st.countTokens() == 2) {
				try {
					int n = Integer.parseInt(st.nextToken());
					int v = Integer.parseInt(st.nextToken());
					value[n] = (short)v;
					System.out.println("set " + n + " " + value[n]);
					return "ok";
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException x) {
				}
			}
		}
		return "error bad request: " + line;
	}
}
