/*
 * Checks the path between the GUI's controls and the unit's numbered settings: values a second
 * client writes appear in the controls, each control reaches its slot, slot 9 maps both ways,
 * polling follows the window's visibility, and a lost unit greys the controls until it answers.
 * The unit is a separate process shared by the tests, so each sets the slots it relies on.
 */
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// The controls and the unit's settings through DevControl, against the unit stand-in.
class DevControlTest extends TestSupport {

	@BeforeAll
	static void setup () throws Exception
	{
		start_unit();
	}

	@AfterAll
	static void teardown () throws Exception
	{
		stop_unit();
	}

	/**
	 * Sets the state before dispatching the item event, as a click would, and returns once the
	 * GUI's listener has finished on the event thread.
	 */
	static void click (SettingsGUI gui, String name, boolean state) throws Exception
	{
		Checkbox cb = field(gui, name);
		on_edt(() -> {
			cb.setState(state);
			cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb,
				state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	@Test
	void controls_show_the_units_values_at_start () throws Exception
	{
		// Written before the GUI starts, so they arrive through its first poll, which hands every
		// value over. Balance 40 shows as "> 8", slot 3 at 1 checks the second input, slot 9 at 2
		// the third output and not auto, timing 5 is 1024x768 @ 75 Hz.
		for (String set : new String[] { "5 25", "6 40", "3 1", "9 2", "14 5", "22 1" })
			unit_request("set " + set);

		SettingsGUI gui = started();
		assertEquals("> 8", ((Label)field(gui, "balance_display")).getText());
		assertTrue(((Checkbox)field(gui, "input_sel_rad2")).getState());
		assertFalse(((Checkbox)field(gui, "output_sel_rad1")).getState());
		assertTrue(((Checkbox)field(gui, "output_sel_rad3")).getState());
		assertEquals("1024x768 @ 75 Hz", ((Choice)field(gui, "res_choice")).getSelectedItem());
		assertTrue(((Checkbox)field(gui, "trap_cb")).getState());
		close(gui);
	}

	// audio output, audio input and video: each slider and checkbox reaches its slot
	@Test
	void each_control_reaches_the_unit_at_its_slot () throws Exception
	{
		SettingsGUI gui = started();
		Object sliders[][] = {
			{ "vol_hsb", 5, 30 }, { "balance_hsb", 6, 20 }, { "treble_hsb", 7, 9 }, { "bass_hsb", 8, 2 },
			{ "mic_gain_hsb", 0, 70 }, { "line_gain_left_hsb", 1, 3 }, { "line_gain_right_hsb", 2, 15 },
			{ "mon_vol_hsb", 4, 50 }, { "brightness_hsb", 17, 99 }, { "contrast_hsb", 18, 60 },
			{ "color_hsb", 19, 7 }, { "tint_hsb", 20, 250 }, { "filter_hsb", 21, 3 },
		};
		for (Object s[] : sliders) {
			move(gui, (String)s[0], (Integer)s[2]);
			assertEquals(s[2], unit_value((Integer)s[1]), (String)s[0]);
		}

		Object boxes[][] = { { "mute_cb", 10 }, { "enhance_cb", 11 }, { "trap_cb", 22 } };
		for (Object b[] : boxes) {
			click(gui, (String)b[0], true);
			assertEquals(1, unit_value((Integer)b[1]), (String)b[0]);
			click(gui, (String)b[0], false);
			assertEquals(0, unit_value((Integer)b[1]), (String)b[0]);
		}

		click(gui, "input_sel_rad2", true);
		assertEquals(1, unit_value(3));
		click(gui, "input_sel_rad1", true);
		assertEquals(0, unit_value(3));
		close(gui);
	}

	@Test
	void output_select_maps_to_slot_9_both_ways_keeping_the_0x8000_flag () throws Exception
	{
		unit_request("set 9 1");
		SettingsGUI gui = started();
		Checkbox auto = field(gui, "output_sel_rad1");
		Checkbox speaker = field(gui, "output_sel_rad2");
		Checkbox headphone = field(gui, "output_sel_rad3");

		// Auto writes 0 and disables both outputs while the speaker stays checked; leaving auto
		// writes the checked outputs back, speaker 1, and adding headphone 2 makes 3.
		click(gui, "output_sel_rad1", true);
		assertEquals(0, unit_value(9));
		assertFalse(speaker.isEnabled() || headphone.isEnabled());
		assertTrue(speaker.getState());
		click(gui, "output_sel_rad1", false);
		assertEquals(1, unit_value(9));
		assertTrue(speaker.isEnabled() && headphone.isEnabled());
		click(gui, "output_sel_rad3", true);
		assertEquals(3, unit_value(9));
		click(gui, "output_sel_rad2", false);
		assertEquals(2, unit_value(9));
		// unchecking the last checked box puts it back
		click(gui, "output_sel_rad3", false);
		assertTrue(headphone.getState());
		// The refused uncheck sends nothing, so the unit keeps 2 rather than 0.
		assertEquals(2, unit_value(9));

		// auto with the headphone in use, from the unit
		unit_request("set 9 " + 0x8000);
		wait_for("auto from the unit", auto::getState);
		// The poll hands all slots over in one event; waiting for an empty event ensures the rest
		// of it has run before the other boxes are checked.
		on_edt(() -> {});
		assertTrue(headphone.getState() && !speaker.getState() && !headphone.isEnabled());
		assertEquals(0x8000, gui.get_control_value(9));
		click(gui, "output_sel_rad1", false);
		// The cast gives the signed 16-bit form the unit reports: 2 | 0x8000 is read back as
		// -32766.
		assertEquals((short)(2 | 0x8000), unit_value(9));
		click(gui, "output_sel_rad1", true);
		assertEquals((short)0x8000, unit_value(9));
		close(gui);
	}

	@Test
	void changes_on_the_unit_show_only_while_the_window_is_up () throws Exception
	{
		SettingsGUI gui = started();
		CScrollbar vol = field(gui, "vol_hsb");

		unit_request("set 5 3");
		wait_for("the new volume", () -> vol.getValue() == 3);

		on_edt(() -> gui.set_visible(false));
		unit_request("set 5 4");
		// 2.5 seconds covers more than two 1000 ms poll intervals, so a running poll would have
		// shown 4.
		Thread.sleep(2500);
		assertEquals(3, vol.getValue());
		on_edt(() -> gui.set_visible(true));
		wait_for("the volume after showing", () -> vol.getValue() == 4);

		on_edt(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_ICONIFIED)));
		unit_request("set 5 5");
		Thread.sleep(2500);
		assertEquals(4, vol.getValue());
		on_edt(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_DEICONIFIED)));
		wait_for("the volume after de-iconifying", () -> vol.getValue() == 5);
		close(gui);
	}

	@Test
	void lost_unit_posts_an_error_and_greys_the_controls_until_it_answers () throws Exception
	{
		// Set to 9 so that the later wait for 16 passes only on values read from the restarted
		// unit.
		unit_request("set 5 9");
		SettingsGUI gui = started();
		CScrollbar vol = field(gui, "vol_hsb");
		Checkbox headphone = field(gui, "output_sel_rad3");

		stop_unit();
		wait_for("the error dialog", () -> field(gui, "error_dialog") != null);
		CDialog error = field(gui, "error_dialog");
		assertTrue(shown_text(error).startsWith("The desktop unit cannot be reached."));
		assertFalse(vol.isEnabled() || headphone.isEnabled());

		start_unit();
		wait_for("the error to go", () -> !error.isVisible());
		// After the loss every value is handed over again, changed or not, and the controls are
		// enabled as soon as a read succeeds.
		wait_for("the unit's values", () -> vol.getValue() == 16 && vol.isEnabled());
		on_edt(() -> {});
		assertTrue(((Checkbox)field(gui, "output_sel_rad1")).getState());
		assertFalse(headphone.isEnabled());
		close(gui);
	}

	@Test
	void set_control_value_maps_timings_and_skips_unknown_and_empty_slots () throws Exception
	{
		SettingsGUI gui = started();
		on_edt(() -> {
			boolean rows[] = new boolean[29];
			for (int t = 0; t < 29; t++) {
				assertTrue(gui.set_control_value(14, t));
				assertEquals(t, gui.get_control_value(14));
				rows[((Choice)field(gui, "res_choice")).getSelectedIndex()] = true;
			}
			for (boolean r : rows)
				assertTrue(r);
			assertFalse(gui.set_control_value(14, 29));
			assertFalse(gui.set_control_value(SettingsGUI.NUM_DEVS, 1));
			assertFalse(gui.set_control_value(16, 1));
			assertEquals(-1, gui.get_control_value(16));
		});
		close(gui);
	}
}
