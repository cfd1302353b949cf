/*
 * Drives a resolution change on the Display card through the confirmation dialog: OK on the first
 * question applies the chosen timing to slot 14, the second question keeps it or restores the old
 * one on Cancel, close or timeout, and a kept choice is saved by running the preferences helper
 * with session details taken from system properties. Each test starts at row 0, with no store
 * file, all four session properties set and the datastore property cleared.
 */
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// The resolution change on the Display card, its questions, the revert and the save
// through the preferences helper, against the unit stand-in and the helper stand-in.
class ResolutionTest extends TestSupport {

	static final File	STORE = new File(System.getenv("UTPREFS_STORE"));
	/**
	 * Row 10 of the choice is the timing the unit holds as 5 in slot 14.
	 */
	static final int	ROW_1024_75 = 10;

	SettingsGUI	gui;
	CDialog		conf;
	Choice		res;

	@BeforeAll
	static void setup () throws Exception
	{
		assertTrue(new File(SettingsGUI.PREFS_HELPER_PATH).canExecute(), "the helper stand-in is installed");
		start_unit();
	}

	@AfterAll
	static void teardown () throws Exception
	{
		stop_unit();
	}

	@BeforeEach
	void start () throws Exception
	{
		System.setProperty("SESSION_TOKEN", "tok");
		System.setProperty("SESSION_CID", "cid7");
		System.setProperty("SESSION_PERSONAL", "true");
		System.setProperty("SESSION_CRED", "secret");
		System.clearProperty("SUN_SUNRAY_DATASTORE");
		STORE.delete();
		// Slot 14 back to 0 so the choice starts at row 0, which the restore checks compare
		// against.
		unit_request("set 14 0");

		gui = started();
		conf = field(gui, "conf_dialog");
		res = field(gui, "res_choice");
	}

	@AfterEach
	void stop () throws Exception
	{
		close(gui);
	}

	void choose (int row)
	{
		// Posted rather than run and waited for: the item event opens a modal question, and
		// showing it blocks the event thread's call until it is answered, which the test thread
		// does next.
		EventQueue.invokeLater(() -> {
			res.select(row);
			res.dispatchEvent(new ItemEvent(res, ItemEvent.ITEM_STATE_CHANGED, res.getItem(row), ItemEvent.SELECTED));
		});
	}

	// chooses 1024x768 @ 75 Hz and answers OK to the first question
	void change () throws Exception
	{
		choose(ROW_1024_75);
		press(conf, "OK");
		assertEquals("Keep the new resolution?\n", shown_text(conf));
		assertEquals(5, unit_value(14));
	}

	List<String> store () throws Exception
	{
		return Files.readAllLines(STORE.toPath());
	}

	@Test
	void cancel_keeps_the_old_resolution_ok_changes_it () throws Throwable
	{
		choose(ROW_1024_75);
		assertTrue(shown_text(conf).contains("after 10 seconds"));
		press(conf, "Cancel");
		wait_for("the old choice", () -> res.getSelectedIndex() == 0);
		assertEquals(0, unit_value(14));

		// kept without a session token: the error goes to stderr
		System.clearProperty("SESSION_TOKEN");
		String err = capture_stderr(() -> {
			change();
			press(conf, "OK");
			wait_for("the end of the change", () -> !conf.isVisible());
			// Gives the save attempt time to print before stderr is restored.
			Thread.sleep(500);
		});
		assertTrue(err.contains("no session token"), err);
		assertEquals(ROW_1024_75, res.getSelectedIndex());
		assertEquals(5, unit_value(14));
		assertFalse(STORE.exists());
	}

	@Test
	void second_question_not_confirmed_restores_the_old_resolution () throws Exception
	{
		// timeout presses nothing and relies on the dialog's own 10-second limit, within
		// wait_for's 15 seconds.
		for (String how : new String[] { "Cancel", "close", "timeout" }) {
			change();
			if (how.equals("Cancel"))
				press(conf, "Cancel");
			else if (how.equals("close"))
				on_edt(() -> conf.dispatchEvent(new WindowEvent(conf, WindowEvent.WINDOW_CLOSING)));
			wait_for("the restore after " + how,
				() -> conf.isVisible() && text_of(conf).equals("The previous resolution has been restored.\n"));
			assertTrue(conf.isVisible());
			assertEquals(0, res.getSelectedIndex());
			assertEquals(0, unit_value(14));
			assertFalse(button(conf, "Cancel").isVisible());
			press(conf, "OK");
		}
	}

	@Test
	void kept_resolution_is_saved_through_the_helper () throws Exception
	{
		System.setProperty("SUN_SUNRAY_DATASTORE", "true");
		change();
		press(conf, "OK");
		assertTrue(shown_text(conf).startsWith("Save this resolution"));
		press(conf, "OK");
		wait_for("the saved line", STORE::exists);
		assertEquals(List.of("tok cid7 1024x768@75 personal"), store());

		choose(2);
		press(conf, "OK");
		press(conf, "OK");
		assertTrue(shown_text(conf).startsWith("Save this resolution"));
		// Cancel on the save question still saves, with session as the last word instead of
		// personal.
		press(conf, "Cancel");
		// The first line, "tok cid7 1024x768@75 personal" and its newline, is 30 bytes, so a
		// longer file means the second line has started; that line adds 24 more, hence the 54
		// below.
		wait_for("the second line", () -> STORE.length() > 30);
		assertEquals("tok cid7 custom session", store().get(1));

		// without the property there is no question
		System.clearProperty("SUN_SUNRAY_DATASTORE");
		choose(3);
		press(conf, "OK");
		press(conf, "OK");
		wait_for("the third line", () -> STORE.length() > 54);
		assertEquals("tok cid7 640x480@60 session", store().get(2));
		assertFalse(conf.isVisible());
	}

	@Test
	void failed_save_shows_the_error_that_persist_returns () throws Exception
	{
		System.setProperty("SESSION_CRED", "");
		change();
		press(conf, "OK");
		wait_for("the error dialog", () -> field(gui, "error_dialog") != null);
		assertEquals("The resolution could not be saved: the preferences helper failed.\n",
			shown_text(field(gui, "error_dialog")));
		press(field(gui, "error_dialog"), "OK");
		assertFalse(STORE.exists());

		// persist returns an error key, or null on success: an empty credential makes the helper
		// fail, a missing one gives NotInSession, and a helper that cannot be started gives
		// HelperExecFailed.
		assertEquals("Errors.Preferences.HelperFailed", gui.persist(true, "tok", "cid7", ""));
		System.clearProperty("SESSION_CRED");
		assertEquals("Errors.Preferences.NotInSession", gui.persist(true, "tok", "cid7", "standard"));
		System.setProperty("SESSION_CRED", "secret");
		File helper = new File(SettingsGUI.PREFS_HELPER_PATH);
		File aside = new File(helper.getPath() + ".aside");
		assertTrue(helper.renameTo(aside));
		try {
			assertEquals("Errors.Preferences.HelperExecFailed", gui.persist(true, "tok", "cid7", "standard"));
		} finally {
			aside.renameTo(helper);
		}
		assertNull(gui.persist(true, "tok", "cid7", "standard"));
	}
}
