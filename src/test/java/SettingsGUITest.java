/*
 * Builds SettingsGUI as main does and checks the window's title, start card and place, the
 * category pulldown, the slider readouts, option errors, the hotkey, closing, debug output, and
 * CDialog's answers. ExitTrap, installed for the whole class, turns each System.exit into a
 * recorded status and a SecurityException, so exit paths can be asserted without ending the JVM;
 * tests that expect an exit clear trap.status first.
 */
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// The window, its cards and sliders, the options, the hotkey and debug output,
// through SettingsGUI as main builds it, and CDialog's answers.
class SettingsGUITest extends TestSupport {

	static ExitTrap	trap;

	@BeforeAll
	static void setup () throws Exception
	{
		start_unit();
		trap = trap_exit();
	}

	@AfterAll
	static void teardown () throws Exception
	{
		System.setSecurityManager(null);
		stop_unit();
	}

	@Test
	void starts_titled_on_the_audio_output_card_where_the_code_places_it () throws Exception
	{
		SettingsGUI gui = new SettingsGUI(new String[0]);
		wait_for("the window", gui::isShowing);

		assertEquals("Desktop Unit Settings", gui.getTitle());
		assertTrue(((Panel)field(gui, "audio_output_panel")).isVisible());
		Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dd = gui.getSize();
		// The expected top-left corner: centred across, and above the middle of the screen by half
		// the OSD icon height, the window's height and the OSD vertical space.
		Point place = new Point(sz.width/2 - dd.width/2, sz.height/2 - SettingsGUI.OSD_ICON_HEIGHT/2 - dd.height
			- SettingsGUI.OSD_VERT_SPACE);
		// read off the screen: without a window manager, AWT may keep the place used for packing
		Robot r = new Robot();
		// A colour change between that pixel and the one diagonally above-left marks the window's
		// corner there.
		wait_for("the window at " + place, () -> !r.getPixelColor(place.x, place.y).equals(
			r.getPixelColor(place.x - 1, place.y - 1)));
		close(gui);
	}

	@Test
	void category_pulldown_shows_each_card_and_names_it_in_capitals () throws Exception
	{
		SettingsGUI gui = new SettingsGUI(new String[0]);
		Choice category_choice = field(gui, "category_choice");
		String panels[] = { "audio_output_panel", "audio_input_panel", "display_panel", "video_panel" };

		// Walks the rows from the last down, so the first pick already moves away from the start
		// card; each pick must show two spaces and the name in capitals and only its own panel.
		for (int i = 3; i >= 0; i--) {
			final int row = i;
			on_edt(() -> {
				category_choice.select(row);
				category_choice.dispatchEvent(new ItemEvent(category_choice, ItemEvent.ITEM_STATE_CHANGED,
					category_choice.getItem(row), ItemEvent.SELECTED));
			});
			assertEquals("  " + category_choice.getItem(row).toUpperCase(), ((Label)field(gui, "card_label")).getText());
			for (int p = 0; p < panels.length; p++)
				assertEquals(p == row, ((Panel)field(gui, panels[p])).isVisible(), panels[p]);
		}
		close(gui);
	}

	@Test
	void slider_moves_show_their_values () throws Exception
	{
		SettingsGUI gui = new SettingsGUI(new String[0]);
		// Balance reads as an offset from 32 with < or >, treble and bass as a signed offset from
		// 6 (2 gives -4, 12 gives +6), volume and brightness as the raw value.
		Object cases[][] = {
			{ "balance", 28, "< 4" }, { "balance", 32, "0" }, { "balance", 40, "> 8" },
			{ "treble", 2, "-4" }, { "bass", 6, "0" }, { "bass", 12, "+6" },
			{ "vol", 20, "20" }, { "brightness", 200, "200" },
		};

		for (Object c[] : cases) {
			move(gui, c[0] + "_hsb", (Integer)c[1]);
			assertEquals(c[2], ((Label)field(gui, c[0] + "_display")).getText(), c[0] + " at " + c[1]);
		}
		close(gui);
	}

	@Test
	void bad_options_print_the_option_and_usage_and_exit_1 () throws Throwable
	{
		for (String args[] : new String[][] { { "-x" }, { "-H", "-k" } }) {
			trap.status = null;
			String err = capture_stderr(() -> new SettingsGUI(args));
			// The failing option is the last argument's letter: x, or k for -H -k, where -k lacks
			// its argument.
			char opt = args[args.length - 1].charAt(1);

			assertTrue(err.startsWith("Invalid option or missing argument: -" + opt + "\n"), err);
			assertTrue(err.contains("Usage: SettingsGUI [-H [-e]] [-k hotkey]"), err);
			assertEquals(1, trap.status);
		}
	}

	static void press_hotkey (Robot r, int key)
	{
		r.keyPress(KeyEvent.VK_CONTROL);
		r.keyPress(key);
		r.keyRelease(key);
		r.keyRelease(KeyEvent.VK_CONTROL);
	}

	// presses the hotkey until cond holds, waiting between presses
	static void press_hotkey_until (Robot r, int key, BooleanSupplier cond) throws Exception
	{
		// The grab may not be active straight after construction, so presses repeat up to 20
		// times, 500 ms apart, about 10 seconds.
		for (int i = 0; i < 20 && !cond.getAsBoolean(); i++) {
			press_hotkey(r, key);
			Thread.sleep(500);
		}
		assertTrue(cond.getAsBoolean());
	}

	static void close_window (Frame f)
	{
		f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
	}

	@Test
	void hotkey_toggles_and_closing_hides_or_exits () throws Exception
	{
		Robot r = new Robot();
		trap.status = null;

		// -H starts it hidden; the hotkey then toggles it, and closing only hides it, with no
		// exit.
		SettingsGUI toggled = new SettingsGUI(new String[] { "-H", "-k", "Ctrl F12" });
		assertFalse(toggled.isVisible());
		press_hotkey_until(r, KeyEvent.VK_F12, toggled::isVisible);
		press_hotkey(r, KeyEvent.VK_F12);
		wait_for("hidden by the hotkey", () -> !toggled.isVisible());
		press_hotkey(r, KeyEvent.VK_F12);
		wait_for("shown by the hotkey", toggled::isVisible);
		on_edt(() -> close_window(toggled));
		assertFalse(toggled.isVisible());
		assertNull(trap.status);

		// With -e the window starts shown and the hotkey exits with status 0.
		SettingsGUI exiting = new SettingsGUI(new String[] { "-H", "-e", "-k", "Ctrl F11" });
		assertTrue(exiting.isVisible());
		press_hotkey_until(r, KeyEvent.VK_F11, () -> trap.status != null);
		assertEquals(0, trap.status);
		close(exiting);

		trap.status = null;
		SettingsGUI plain = new SettingsGUI(new String[0]);
		// Called on the test thread, not the event thread, so the SecurityException from the
		// trapped exit reaches assertThrows.
		assertThrows(SecurityException.class, () -> close_window(plain));
		assertEquals(0, trap.status);
		close(plain);
	}

	@Test
	void hotkey_that_cannot_be_grabbed_exits_1 () throws Throwable
	{
		// the default hotkey is on this keyboard: it stays
		trap.status = null;
		SettingsGUI dflt = new SettingsGUI(new String[] { "-H" });
		Thread.sleep(1500);
		assertNull(trap.status);
		assertFalse(dflt.isVisible());

		// no such key, and a key that another client holds
		SettingsGUI holder = new SettingsGUI(new String[] { "-H", "-k", "Ctrl F9" });
		Thread.sleep(1000);
		// capture_stderr absorbs the trapped exit's SecurityException, and wait_for covers an exit
		// that comes after the constructor returns.
		for (String key : new String[] { "Ctrl Nosuchkey", "Ctrl F9" }) {
			trap.status = null;
			String err = capture_stderr(() -> {
				new SettingsGUI(new String[] { "-H", "-k", key });
				wait_for("the exit", () -> trap.status != null);
			});
			assertEquals(1, trap.status, key);
			assertTrue(err.contains("The hotkey could not be set up. Exiting."), err);
		}
	}

	@Test
	void debug_lines_only_with_SETTINGS_DEBUG () throws Throwable
	{
		SettingsGUI guis[] = new SettingsGUI[2];
		// The quiet GUI must come first: Debug's switch is static and nothing turns it off, so
		// once a GUI has turned it on it stays on for the rest of the JVM.
		String quiet = capture_stderr(() -> guis[0] = new SettingsGUI(new String[0]));
		System.setProperty("SETTINGS_DEBUG", "1");
		String loud = capture_stderr(() -> guis[1] = new SettingsGUI(new String[0]));
		System.clearProperty("SETTINGS_DEBUG");

		assertFalse(quiet.contains("hotkey is null"), quiet);
		assertTrue(loud.contains("hotkey is null"), loud);
		assertTrue(loud.contains("SSS screen width"), loud);
		close(guis[0]);
		close(guis[1]);
	}

	@Test
	void dialog_answers_1_for_ok_0_for_cancel_minus_1_otherwise () throws Exception
	{
		Frame f = new Frame();
		CDialog d = new CDialog(f, "OK", "Cancel");
		d.set_message_text("Sure?", true);

		// Shown through invokeLater because a modal setVisible(true) blocks until the dialog is
		// hidden; press waits for it to appear.
		EventQueue.invokeLater(() -> d.setVisible(true));
		press(d, "OK");
		assertEquals(1, d.get_answer());

		EventQueue.invokeLater(() -> d.setVisible(true));
		press(d, "Cancel");
		assertEquals(0, d.get_answer());

		EventQueue.invokeLater(() -> d.setVisible(true));
		wait_for("the dialog", d::isVisible);
		on_edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		assertFalse(d.isVisible());
		assertEquals(-1, d.get_answer());

		// hidden from another thread, as TimeoutThread does, after an earlier OK
		EventQueue.invokeLater(() -> d.setVisible(true));
		press(d, "OK");
		d.set_message_text("Keep?", false);
		assertFalse(button(d, "Cancel").isVisible());
		EventQueue.invokeLater(() -> d.setVisible(true));
		wait_for("the dialog", d::isVisible);
		// Hidden from the test thread with no button pressed, so the answer is the -1 that showing
		// reset, not the earlier OK.
		d.setVisible(false);
		assertEquals(-1, d.get_answer());
		f.dispose();
	}
}
