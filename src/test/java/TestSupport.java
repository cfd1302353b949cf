import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

// Shared by the tests: the unit stand-in as a child process, a second client of it, the GUI's
// fields, dialog buttons, and System.exit caught as a status.
class TestSupport {

	static Process	unit;

	static void start_unit () throws Exception
	{
		try (Socket s = new Socket("localhost", SettingsGUI.DEFAULT_PORT)) {
			fail("port " + SettingsGUI.DEFAULT_PORT + " is taken already");
		} catch (java.io.IOException x) {
		}
		unit = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", "target/classes", "UnitStub").redirectOutput(new File("target/unit.log")).start();
		wait_for("the unit stand-in", () -> {
			try (Socket s = new Socket("localhost", SettingsGUI.DEFAULT_PORT)) {
				return true;
			} catch (Exception x) {
				return false;
			}
		});
	}

	static void stop_unit () throws Exception
	{
		if (unit != null) {
			unit.destroy();
			unit.waitFor();
			unit = null;
		}
	}

	// a second client of the unit: sends one request, answers its reply
	static String unit_request (String line) throws Exception
	{
		try (Socket s = new Socket("localhost", SettingsGUI.DEFAULT_PORT)) {
			s.getOutputStream().write((line + "\n").getBytes());
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	static int unit_value (int n) throws Exception
	{
		return Integer.parseInt(unit_request("get").split(" ")[n]);
	}

	static void wait_for (String what, BooleanSupplier cond) throws Exception
	{
		for (int i = 0; i < 150; i++) {
			if (cond.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	static void on_edt (Runnable r) throws Exception
	{
		EventQueue.invokeAndWait(r);
	}

	@SuppressWarnings("unchecked")
	static <T> T field (Object o, String name)
	{
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T)f.get(o);
		} catch (ReflectiveOperationException x) {
			throw new AssertionError(x);
		}
	}

	// the GUI off the screen, its polling stopped
	static void close (SettingsGUI gui) throws Exception
	{
		on_edt(() -> {
			gui.set_visible(false);
			gui.dispose();
		});
	}

	static String text_of (Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (Component k : c.getComponents()) {
			if (k instanceof Label)
				sb.append(((Label)k).getText().trim()).append("\n");
			else if (k instanceof Container)
				sb.append(text_of((Container)k));
		}
		return sb.toString();
	}

	static Button button (Container c, String label)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof Button && ((Button)k).getLabel().equals(label))
				return (Button)k;
			if (k instanceof Container && button((Container)k, label) != null)
				return button((Container)k, label);
		}
		return null;
	}

	// the dialog's message once it is up
	static String shown_text (CDialog d) throws Exception
	{
		wait_for("the dialog", d::isVisible);
		return text_of(d);
	}

	// presses a dialog's button once the dialog is up
	static void press (CDialog d, String label) throws Exception
	{
		wait_for("the dialog", d::isVisible);
		Button b = button(d, label);
		assertTrue(b.isVisible(), label + " is shown");
		on_edt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
	}

	// System.exit recorded instead of ending the test JVM
	static class ExitTrap extends SecurityManager {
		volatile Integer	status;

		public void checkPermission (Permission p)
		{
		}

		public void checkExit (int s)
		{
			status = s;
			throw new SecurityException("exit " + s);
		}
	}

	static ExitTrap trap_exit ()
	{
		ExitTrap t = new ExitTrap();
		System.setSecurityManager(t);
		return t;
	}

	static String capture_stderr (Executable r) throws Throwable
	{
		PrintStream old = System.err;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bo, true));
		try {
			r.execute();
		} catch (SecurityException x) {
		} finally {
			System.setErr(old);
		}
		return bo.toString();
	}
}
