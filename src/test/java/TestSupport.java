import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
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
		// A connection that succeeds means something else is listening. The tests must not run
		// against it.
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
			// Waits until the process has ended, so a later start_unit finds the port free.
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
		// The "get" reply is space-separated, and n indexes it.
		return Integer.parseInt(unit_request("get").split(" ")[n]);
	}

	static void wait_for (String what, BooleanSupplier cond) throws Exception
	{
		// 150 checks, 100 ms apart: up to 15 s.
		for (int i = 0; i < 150; i++) {
			if (cond.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	static void on_edt (Runnable r) throws Exception
	{
		// Runs after everything already queued, so an empty Runnable waits for pending events.
		EventQueue.invokeAndWait(r);
	}

	@SuppressWarnings("unchecked")
	static <T> T field (Object o, String name)
	{
		try {
			// getDeclaredField sees only fields declared in the object's own class.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T)f.get(o);
		} catch (ReflectiveOperationException x) {
			throw new AssertionError(x);
		}
	}

	// a GUI as main builds it, once its first read of the unit has filled the controls
	static SettingsGUI started () throws Exception
	{
		SettingsGUI gui = new SettingsGUI(new String[0]);
		int vol = unit_value(5);
		// The volume matching the unit shows that the first poll has reached the controls.
		wait_for("the first read", () -> ((CScrollbar)field(gui, "vol_hsb")).getValue() == vol);
		// the rest of that read is handed on in the same event
		on_edt(() -> {});
		return gui;
	}

	// a slider moved as the user moves it
	static void move (SettingsGUI gui, String name, int v) throws Exception
	{
		CScrollbar sb = field(gui, name);
		on_edt(() -> {
			// setValue fires no AdjustmentEvent, so one is dispatched as the user's drag would
			// fire it.
			sb.setValue(v);
			sb.dispatchEvent(new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
				AdjustmentEvent.TRACK, v));
		});
	}

	// the GUI off the screen, its polling stopped, and what a poll still under way hands on
	// to the GUI run, so that it doesn't reach a later test
	static void close (SettingsGUI gui) throws Exception
	{
		on_edt(() -> {
			gui.set_visible(false);
			gui.dispose();
		});
		// Gives a poll under way time to finish before its queued updates are run.
		Thread.sleep(300);
		on_edt(() -> {});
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
			Button b = (k instanceof Container) ? button((Container)k, label) : null;
			if (b != null)
				return b;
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
		// A hidden button, such as Cancel on a notice, fails the test.
		assertTrue(b.isVisible(), label + " is shown");
		on_edt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
	}

	// System.exit recorded instead of ending the test JVM
	static class ExitTrap extends SecurityManager {
		/**
		 * Written on whichever thread calls exit, often the event thread.
		 */
		volatile Integer	status;

		/**
		 * Empty: every other permission is allowed.
		 */
		public void checkPermission (Permission p)
		{
		}

		public void checkExit (int s)
		{
			status = s;
			// Throwing stops the exit, so the JVM keeps running.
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
