/*
 * Builds and runs an AWT settings window with audio output, audio input, display and video cards,
 * switched by a category pulldown, and ties each control to a numbered device setting through the
 * parallel control and display arrays. The constructor parses options, lays out every panel, fills
 * those arrays, registers listeners and creates the DevControl, then shows the window or leaves it
 * to a hotkey thread to toggle. User changes flow through the listener classes: they read a value
 * with get_control_value, refresh the matching label with get_display_value and pass the value to
 * devctl.gui_control_changed, while set_control_value is the entry point for putting device values
 * into the widgets. A resolution change is confirmed in a dialog and reverted unless kept before a
 * timeout thread closes the prompt; it may then be stored by an external helper that is fed a
 * session credential. Showing, hiding and iconifying the window pause or resume devctl polling.
 */
import auth.sdk.InvalidSessionException;
import auth.sdk.Log;
import auth.sdk.ParseOptions;
import auth.sdk.SessionCred;
import auth.sdk.Token;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class SettingsGUI extends Frame {

	private final static String  SCCS_ID = "@(#)SettingsGUI.java\t1.49 06/05/23 ACME";

	// number of device settings (size of the control and display arrays)
	static final int	NUM_DEVS = 24;

	// for volume display with a range of 0-31
	static final int	MAX_NEWT_VOL = 31;

	/**
	 * Fills the single argument of the first resolution confirmation message and sets how long
	 * TimeoutThread sleeps, so 10 gives a 10000 ms wait.
	 */
	static final int	RES_CHANGE_TIMEOUT = 10;	// in seconds

	/**
	 * Substituted by the constructor when a host is known but no port was given.
	 */
	static final int	DEFAULT_PORT = 5496;

	static final String	SITEWIDE_DEFAULTS_FILE = "/etc/opt/SUNWut/utsettings_defaults.properties";
	static final String	USER_DEFAULTS_FILE = ".utsettings.properties";
	static final String	SITEWIDE_MANDATORY_DEFAULTS_FILE = "/etc/opt/SUNWut/utsettings_mandatory.properties";

	// background color of the default Motif color scheme
	static final int	MOTIF_DEFAULT_BG = -9265153;

	/**
	 * Executable that persist starts as the first element of its command line to store a
	 * resolution choice.
	 */
	static final String	PREFS_HELPER_PATH = "/opt/SUNWut/lib/utprefs-helper";

	/**
	 * Device link: receives every GUI change through gui_control_changed, supplies current values
	 * to ItemL through get_newt_value, and has its polling paused or resumed as the window hides,
	 * shows, iconifies or de-iconifies.
	 */
	private	DevControl		devctl;
	/**
	 * Indexed by device setting number, 0 to NUM_DEVS-1; a null slot has no widget, and a
	 * CheckboxHolder slot stands for several checkboxes that share one setting.
	 */
	private Component		control[];
	/**
	 * Parallel to control: the label that shows the setting's formatted value, or null where the
	 * control shows its own state, as with checkboxes and the resolution Choice.
	 */
	private Component		display[];
	/**
	 * One dialog reused for the resolution confirmation, the keep prompt after the change, the
	 * save prompt and the reverted notice.
	 */
	private CDialog			conf_dialog;
	/**
	 * Created on the first post_error call and reused after that.
	 */
	private CDialog			error_dialog;

	private Button			test_set_button;
	private Button			test_get_button;
	private TextField		test_index_tf;
	private TextField		test_val_tf;

	/**
	 * Parsed by enable_hotkey_detection into the Shift modifier plus a single key name.
	 */
	static final String	DEFAULT_HOTKEY = "Shift SunProps";

	static {
		// Loads the native library behind the native methods below; if it cannot be loaded, class
		// initialization fails and the program cannot start.
		System.loadLibrary("hotkey");
	}

	/**
	 * Runs on HotKeyThread, which treats any nonzero return as fatal and exits the program.
	 */
	native public int watchForHotKeys (String keystr, boolean shift_key,
	     boolean ctrl_key, boolean alt_key, boolean meta_key);

	// hotkey_mode means the window is toggled by a hotkey
	// combination.  It defaults to DEFAULT_HOTKEY if no hotkey is
	// given on the command line.
	boolean hotkey_mode = false;

	// when exit_on_hotkey_mode is true, pressing the hotkey or
	// closing the window exits.  Otherwise, pressing the hotkey
	// toggles the window and closing the window just hides it.
	boolean exit_on_hotkey_mode = false;

	public native boolean privilegedUser();

	// for debugging
	public static native void printThread (String msg);
	/**
	 * These three feed printThreadInfo.
	 */
	public static native int getPID ();
	public static native int getTID ();
	public static native int getLWPID ();

	/**
	 * Every caption, dialog text and error key in this class is looked up here, so a missing key
	 * throws MissingResourceException unless caught, as it is for the site-defined resolution
	 * entry.
	 */
	private ResourceBundle		rb;

	public static void main (String args[])
	{
		// The constructor builds the window and decides its visibility; main returns right after
		// it.
		new SettingsGUI(args);
	}

	public SettingsGUI (String args[])
	{
		// null and -1 mean not given; the checks after the option loop test for these sentinels.
		String host = null;
		int port = -1;
		String hotkey = null;

		String debug_props;

		// When the SETTINGS_DEBUG system property is present, its text is handed to Debug
		// unchanged.
		if ((debug_props = System.getProperty("SETTINGS_DEBUG")) != null)
			Debug.set_debug_string(debug_props);

		// Names the thread so debug output and thread listings can tell it apart from
		// TimeoutThread and HotKey.
		Thread.currentThread().setName("SettingsGUI");

		try {
			// The bundle must load before option parsing because the option error messages come
			// from it; without it the program exits with status 1.
			rb = ResourceBundle.getBundle("UTSettings");
		} catch (MissingResourceException x) {
			System.err.print("Error: could not find resource bundle\n");
			System.exit(1);
		}

		// Command-line options
		ParseOptions po = new ParseOptions(args, "Hek:");

		// Each key is an option letter that was present; only k carries a value, which is taken as
		// the hotkey string.
		Enumeration et = po.keys();
		while (et.hasMoreElements()) {
			Character c = (Character)et.nextElement();
			Object val = po.getValue(c);

			switch (c.charValue()) {
			case 'e':	// exit on hotkey mode
				exit_on_hotkey_mode = true;
				break;
			case 'H':	// hotkey mode
				hotkey_mode = true;
				break;
			case 'k':	// hotkey setting
				hotkey = (String)val;
				break;
			// An unrecognized letter prints the localized message with the offending option, then
			// the usage text, and exits with status 1.
			default:
				String msg = simple_msg("Errors.CommandLine.InvalidOption", po.errorOpt);
				System.err.print(msg + "\n\n");
				usage();
				System.exit(1);
			}
		}

		// A port without a host is fatal; a host without a port falls back to DEFAULT_PORT.
		if (port != -1 && host == null) {
			String msg = rb.getString("Errors.CommandLine.NoHost");
			System.err.print(msg + "\n\n");
			System.exit(1);
		} else if (host != null && port == -1) {
			// if the port isn't specified, but the host is,
			// just use the default one
			port = DEFAULT_PORT;
		}

		// Dropping -e when -H is absent means exit_on_hotkey_mode implies hotkey_mode in every
		// later check.
		if (exit_on_hotkey_mode && !hotkey_mode) {
			// you can't exit on hotkey mode if hotkey mode isn't
			// on
			exit_on_hotkey_mode = false;
		}

		// Example: -H without -k uses DEFAULT_HOTKEY; -k without -H stores hotkey, but it goes
		// unused because enable_hotkey_detection runs only in hotkey mode.
		if (hotkey_mode && hotkey == null) {
			hotkey = DEFAULT_HOTKEY;
			Debug.printme("using default hotkey of " + hotkey);
		} else {
			Debug.printme("hotkey is " + hotkey);
		}

		// The system control colours are applied only when the desktop's control colour differs
		// from the Motif default; otherwise the frame keeps the AWT defaults.
		SystemColor sc = SystemColor.control;
		if (sc.getRGB() != MOTIF_DEFAULT_BG) {
			// if we're not using the Motif default, then just
			// use the same defaults that the peer classes use
			setBackground(sc);
			setForeground(SystemColor.controlText);
		}

		setLayout(new GridBagLayout());

		// Kept hidden while the components are built; the final visibility is decided at the end
		// of the constructor.
		setVisible(false);

		// The host suffix appears in the title only when a host is known.
		if (host == null) {
			setTitle(rb.getString("GUI.Title"));
		} else {
			setTitle(rb.getString("GUI.Title") + " - " + host);
		}

		// category pulldown panel############################
		Panel pd = new Panel(new GridBagLayout());
		choice_cap = new Label(rb.getString("GUI.CategoryPulldown.Caption") + ":");
		choice_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(pd, choice_cap,
			0, 0, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);
		// Each item's text is the same resource string later used as the card name when the
		// matching panel is added to cardholder, so ItemL can show a card by the selected text;
		// the two must stay identical.
		category_choice = new Choice();
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.AudioOutput"));
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.AudioInput"));
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.Display"));
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.Video"));

		// Choice.select throws IllegalArgumentException for an index out of range; the catch keeps
		// the current selection instead.
		try {
			category_choice.select(0);
		} catch (IllegalArgumentException x) {
			// default to the first row instead of crashing
		}

		gb_add(pd, category_choice,
			1, 0, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		gb_add(this, pd,
			0, 0, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			8, 0, 0, 0,
			0, 0);

		// Heading for the visible card; ItemL rewrites it in the same two-space, upper-case form
		// whenever the category changes.
		card_label = new Label("  " + rb.getString("GUI.CategoryPulldown.AudioOutput").toUpperCase());
		card_label.setFont(new Font("Dialog", Font.BOLD, 12));
		card_label.setBackground(Color.gray);
		gb_add(this, card_label,
			0, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			8, 0, 0, 0,
			0, 0);

		// card panels######################################
		cardholder = new Panel();
		// Zero gaps; cards are switched by name with CardLayout.show.
		cardholder.setLayout(new CardLayout(0,0));
		gb_add(this, cardholder,
			0, 2, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		Panel cp = new Panel(new GridBagLayout());
		copyright_cap = new Label(rb.getString("GUI.Copyright.Caption"));
		gb_add(cp, copyright_cap,
			0, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		gb_add(this, cp,
			0, 3, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		// audio output#####################################
		audio_output_panel = new Panel(new GridBagLayout());
		audio_output_panel.setVisible(false);
		// The card name here must equal the matching category_choice item.
		cardholder.add(rb.getString("GUI.CategoryPulldown.AudioOutput"), audio_output_panel);

		// Each card wraps an inner panel anchored NORTH with weighty 1, so its rows stay at the
		// top when a taller card sets the height of the card area.
		audio_output_panel2 = new Panel(new GridBagLayout());

		output_sel_cap = new Label(rb.getString("GUI.AudioOutput.OutputSelect") + ":", Label.RIGHT);
		output_sel_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, output_sel_cap,
			0, 0, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		Panel osp = new Panel(new GridBagLayout());

		// These three output checkboxes have no CheckboxGroup, so any combination can be checked;
		// ItemL and set_control_value keep them consistent as the single setting at index 9.
		output_sel_rad1 = new Checkbox(rb.getString("GUI.AudioOutput.OutputSelect.Auto"), true);
		gb_add(osp, output_sel_rad1,
			0, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		output_sel_rad2 = new Checkbox(rb.getString("GUI.AudioOutput.OutputSelect.Speaker"), false);
		gb_add(osp, output_sel_rad2,
			1, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		output_sel_rad3 = new Checkbox(rb.getString("GUI.AudioOutput.OutputSelect.Headphone"), false);
		gb_add(osp, output_sel_rad3,
			2, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		gb_add(audio_output_panel2, osp,
			1, 0, 2, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);


		vol_cap = new Label(rb.getString("GUI.AudioOutput.Volume") + ":", Label.RIGHT);
		vol_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, vol_cap,
			0, 1, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			10, 0, 0, 8,
			0, 0);

		// With a visible amount of 1 and a maximum of MAX_NEWT_VOL + 1 = 32, the reachable values
		// are 0 to 31.
		vol_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, MAX_NEWT_VOL + 1);
		vol_hsb.setBlockIncrement(4);
		vol_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_output_panel2, vol_hsb,
			1, 1, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		vol_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, vol_display,
			2, 1, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		balance_cap = new Label(rb.getString("GUI.AudioOutput.Balance") + ":", Label.RIGHT);
		balance_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, balance_cap,
			0, 2, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		// Maximum 65 with visible amount 1 gives 0 to 64; get_display_value treats 32 as the
		// centre.
		balance_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 65);
		balance_hsb.setBlockIncrement(4);
		balance_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_output_panel2, balance_hsb,
			1, 2, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		balance_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, balance_display,
			2, 2, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		mute_cap = new Label(rb.getString("GUI.AudioOutput.Mute") + ":", Label.RIGHT);
		mute_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, mute_cap,
			0, 3, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		Panel esp = new Panel(new GridBagLayout());

		mute_cb = new Checkbox("");
		gb_add(esp, mute_cb,
			0, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		enhance_cap = new Label(rb.getString("GUI.AudioOutput.StereoEnhance") + ":", Label.RIGHT);
		enhance_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(esp, enhance_cap,
			1, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		enhance_cb = new Checkbox("");
		gb_add(esp, enhance_cb,
			2, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		gb_add(audio_output_panel2, esp,
			1, 3, 2, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		treble_cap = new Label(rb.getString("GUI.AudioOutput.Treble") + ":", Label.RIGHT);
		treble_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, treble_cap,
			0, 4, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			10, 0, 0, 8,
			0, 0);

		// Maximum 13 gives 0 to 12, with TONE_MIDDLE 6 shown as 0; the bass bar below uses the
		// same range.
		treble_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 13);
		treble_hsb.setBlockIncrement(2);
		treble_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_output_panel2, treble_hsb,
			1, 4, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		treble_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, treble_display,
			2, 4, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		bass_cap = new Label(rb.getString("GUI.AudioOutput.Bass") + ":", Label.RIGHT);
		bass_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, bass_cap,
			0, 5, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 15, 8,
			0, 0);

		bass_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 13);
		bass_hsb.setBlockIncrement(2);
		bass_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_output_panel2, bass_hsb,
			1, 5, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 15, 0,
			0, 0);

		bass_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, bass_display,
			2, 5, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 15, 0,
			0, 0);

		gb_add(audio_output_panel, audio_output_panel2,
			0, 0, 1, 1,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 1);

		// audio input######################################
		audio_input_panel = new Panel(new GridBagLayout());
		cardholder.add(rb.getString("GUI.CategoryPulldown.AudioInput"), audio_input_panel);

		audio_input_panel2 = new Panel(new GridBagLayout());

		input_sel_cap = new Label(rb.getString("GUI.AudioInput.InputSelect") + ":", Label.RIGHT);
		input_sel_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, input_sel_cap,
			0, 0, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		// Unlike the output checkboxes, the two input checkboxes share a group, so at most one can
		// be checked; both start unchecked.
		input_sel_group = new CheckboxGroup();
		Panel isp = new Panel(new GridBagLayout());
		input_sel_rad1 = new Checkbox(" " + rb.getString("GUI.AudioInput.InputSelect.Microphone"),
					      input_sel_group, false);
		gb_add(isp, input_sel_rad1,
			0, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		input_sel_rad2 = new Checkbox(" " + rb.getString("GUI.AudioInput.InputSelect.LineIn"),
					      input_sel_group, false);
		gb_add(isp, input_sel_rad2,
			1, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);
		gb_add(audio_input_panel2, isp,
			1, 0, 2, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		mic_gain_cap = new Label(rb.getString("GUI.AudioInput.MicGain") + ":", Label.RIGHT);
		mic_gain_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, mic_gain_cap,
			0, 1, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			10, 0, 0, 8,
			0, 0);

		// Range 0 to 75.
		mic_gain_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 76);
		mic_gain_hsb.setBlockIncrement(4);
		mic_gain_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_input_panel2, mic_gain_hsb,
			1, 1, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			10, 0, 0, 8,
			0, 0);

		mic_gain_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, mic_gain_display,
			2, 1, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		line_gain_left_cap = new Label(rb.getString("GUI.AudioInput.LineInGainL") + ":", Label.RIGHT);
		line_gain_left_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, line_gain_left_cap,
			0, 2, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			10, 0, 0, 8,
			0, 0);

		// Range 0 to 15 for each line-in channel.
		line_gain_left_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 16);
		line_gain_left_hsb.setBlockIncrement(3);
		line_gain_left_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_input_panel2, line_gain_left_hsb,
			1, 2, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			10, 0, 0, 8,
			0, 0);

		line_gain_left_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, line_gain_left_display,
			2, 2, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		line_gain_right_cap = new Label(rb.getString("GUI.AudioInput.LineInGainR") + ":", Label.RIGHT);
		line_gain_right_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, line_gain_right_cap,
			0, 3, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		line_gain_right_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 16);
		line_gain_right_hsb.setBlockIncrement(3);
		line_gain_right_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_input_panel2, line_gain_right_hsb,
			1, 3, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			0, 0, 0, 8,
			0, 0);

		line_gain_right_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, line_gain_right_display,
			2, 3, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		mon_vol_cap = new Label(rb.getString("GUI.AudioInput.MonitorVolume") + ":", Label.RIGHT);
		mon_vol_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, mon_vol_cap,
			0, 4, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			10, 0, 15, 8,
			0, 0);

		// Range 0 to 64.
		mon_vol_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 65);
		mon_vol_hsb.setBlockIncrement(8);
		mon_vol_hsb.set_preferred_size_overrides(120,14);
		gb_add(audio_input_panel2, mon_vol_hsb,
			1, 4, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			10, 0, 15, 8,
			0, 0);

		mon_vol_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, mon_vol_display,
			2, 4, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 15, 0,
			0, 0);

		gb_add(audio_input_panel, audio_input_panel2,
			0, 0, 1, 1,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 1);

		// display #########################################
		display_panel = new Panel(new GridBagLayout());
		display_panel.setVisible(false);
		cardholder.add(rb.getString("GUI.CategoryPulldown.Display"), display_panel);

		display_panel2 = new Panel(new GridBagLayout());

		res_cap = new Label(rb.getString("GUI.Display.ResRefresh") + ":", Label.RIGHT);
		res_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(display_panel2, res_cap,
			0, 0, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		// Positions 0 to 2 are the named modes and the rest are timings in size order.
		res_choice = new Choice();
		res_choice.addItem(rb.getString("GUI.Display.ResRefresh.Standard"));
		res_choice.addItem(rb.getString("GUI.Display.ResRefresh.Monitor"));

		// If the bundle lacks this key, an unlocalized fallback label is used instead of failing.
		try {
			res_choice.addItem(rb.getString("GUI.Display.ResRefresh.SiteDefined"));
		} catch (MissingResourceException x) {
			res_choice.addItem("Site-Defined");
		}
		// the order here differs from the device timing indexes;
		// set_control_value and get_control_value map between them
		res_choice.addItem("640x480 @ 60 Hz");
		res_choice.addItem("640x480 @ 75 Hz");
		res_choice.addItem("640x480 @ 85 Hz");
		res_choice.addItem("800x600 @ 60 Hz");
		res_choice.addItem("800x600 @ 75 Hz");
		res_choice.addItem("800x600 @ 85 Hz");
		res_choice.addItem("1024x768 @ 60 Hz");
		res_choice.addItem("1024x768 @ 75 Hz");
		res_choice.addItem("1024x768 @ 85 Hz");
		res_choice.addItem("1152x900 @ 66 Hz");
		res_choice.addItem("1152x900 @ 76 Hz");
		res_choice.addItem("1280x1024 @ 60 Hz");
		res_choice.addItem("1280x1024 @ 66 Hz");
		res_choice.addItem("1280x1024 @ 75 Hz");
		res_choice.addItem("1280x1024 @ 76 Hz");
		res_choice.addItem("1280x1024 @ 85 Hz");
		res_choice.addItem("1400x1050 @ 60 Hz");
		res_choice.addItem("1600x1024 @ 60 Hz");
		res_choice.addItem("1600x1200 @ 60 Hz");
		res_choice.addItem("1600x1200 @ 60 Hz [D]");
		res_choice.addItem("1600x1200 @ 75 Hz");
		res_choice.addItem("1920x1080 @ 60 Hz [D]");
		res_choice.addItem("1920x1080 @ 70 Hz");
		res_choice.addItem("1920x1080 @ 72 Hz");
		res_choice.addItem("1920x1200 @ 60 Hz [D]");
		res_choice.addItem("1920x1200 @ 70 Hz");

		try {
			res_choice.select(0);
		} catch (IllegalArgumentException x) {
			// default to the first row instead of crashing
		}

		gb_add(display_panel2, res_choice,
			1, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		// Empty panel in row 1 that adds 10 pixels of space below the pulldown through its top
		// inset.
		Panel vspacer = new Panel(new GridBagLayout());
		gb_add(display_panel2, vspacer,
			1, 1, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		gb_add(display_panel, display_panel2,
			0, 0, 1, 1,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 1);

		// video ###########################################
		video_panel = new Panel(new GridBagLayout());
		video_panel.setVisible(false);
		cardholder.add(rb.getString("GUI.CategoryPulldown.Video"), video_panel);

		video_panel2 = new Panel(new GridBagLayout());

		brightness_cap = new Label(rb.getString("GUI.Video.Brightness") + ":", Label.RIGHT);
		brightness_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, brightness_cap,
			0, 0, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		// Range 0 to 255.
		brightness_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 256);
		brightness_hsb.set_preferred_size_overrides(120,14);
		brightness_hsb.setBlockIncrement(8);
		gb_add(video_panel2, brightness_hsb,
			1, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		brightness_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, brightness_display,
			2, 0, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		contrast_cap = new Label(rb.getString("GUI.Video.Contrast") + ":", Label.RIGHT);
		contrast_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, contrast_cap,
			0, 1, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		// Range 0 to 63.
		contrast_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 64);
		contrast_hsb.set_preferred_size_overrides(120,14);
		contrast_hsb.setBlockIncrement(2);
		gb_add(video_panel2, contrast_hsb,
			1, 1, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		contrast_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, contrast_display,
			2, 1, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		color_cap = new Label(rb.getString("GUI.Video.Color") + ":", Label.RIGHT);
		color_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, color_cap,
			0, 2, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		// Range 0 to 127.
		color_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 128);
		color_hsb.set_preferred_size_overrides(120,14);
		color_hsb.setBlockIncrement(4);
		gb_add(video_panel2, color_hsb,
			1, 2, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		color_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, color_display,
			2, 2, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		tint_cap = new Label(rb.getString("GUI.Video.Tint") + ":", Label.RIGHT);
		tint_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, tint_cap,
			0, 3, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		// Range 0 to 255.
		tint_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 256);
		tint_hsb.set_preferred_size_overrides(120,14);
		tint_hsb.setBlockIncrement(8);
		gb_add(video_panel2, tint_hsb,
			1, 3, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		tint_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, tint_display,
			2, 3, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 0);

		filter_cap = new Label(rb.getString("GUI.Video.Filter") + ":", Label.RIGHT);
		filter_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, filter_cap,
			0, 4, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			10, 0, 0, 8,
			0, 0);

		// Only four positions, 0 to 3, stepped one at a time.
		filter_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 4);
		filter_hsb.set_preferred_size_overrides(120,14);
		filter_hsb.setBlockIncrement(1);
		gb_add(video_panel2, filter_hsb,
			1, 4, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		filter_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, filter_display,
			2, 4, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			10, 0, 0, 0,
			0, 0);

		trap_cap = new Label(rb.getString("GUI.Video.ColorTrap") + ":", Label.RIGHT);
		trap_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, trap_cap,
			0, 5, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			0, 0, 0, 8,
			0, 0);

		trap_cb = new Checkbox("");

		// The left inset of -5 pulls the checkbox toward its caption; gb_add keeps it because the
		// right inset is positive.
		gb_add(video_panel2, trap_cb,
			1, 5, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			0, -5, 0, 8,
			0, 0);

		gb_add(video_panel, video_panel2,
			0, 0, 1, 1,
			GridBagConstraints.NORTH, GridBagConstraints.NONE,
			0, 0, 0, 0,
			0, 1);

		// position main window
		Toolkit tk = getToolkit();
		// Without a toolkit the window keeps its default location.
		if (tk != null) {
			Dimension sz = tk.getScreenSize();
			Debug.printme("SSS screen width = " + sz.width + ", height = " + sz.height);

			// temporarily place it on the screen so that it
			// can be packed
			int x = sz.width/2;
			// Example on a 1280x1024 screen: the temporary spot is (640, 512 - 64 - 16 - 60) =
			// (640, 372); it only has to be on screen so that pack can size the window.
			int y = sz.height/2 - (OSD_ICON_HEIGHT/2) - OSD_VERT_SPACE - 60;
			Debug.printme("SSS temp placing at " + x + ", " + y);
			setLocation(x, y);

			// pack sets the window size, which the final position depends on.
			pack();

			Dimension dd = getSize();
			Debug.printme("SSS dialog width = " + dd.width + ", height = " + dd.height);

			// horizontally centered, above the on-screen icon
			// area in the middle of the screen
			x = sz.width/2;
			// Example with a 1280x1024 screen and a 400x300 window: y = 512 - 64 - 300 - 16 = 132,
			// and x becomes 640 - 200 = 440 below, so the bottom edge sits 16 pixels above the
			// 128-pixel icon area centred on the screen.
			y = sz.height/2 - (OSD_ICON_HEIGHT/2) - dd.height - OSD_VERT_SPACE;

			// doesn't fit above - center it vertically instead
			if (y < 0)
				y = sz.height/2 - dd.height/2;

			// Shifts x from the screen centre to the window's left edge.
			x -= dd.width/2;

			// just in case...
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;

			Debug.printme("SSS placing at " + x + ", " + y);
			setLocation(x, y);
		}

		// make sure the right card is shown
		CardLayout cl = (CardLayout)cardholder.getLayout();
		// Shows the audio output card, matching category_choice's initial item 0 and the heading
		// set above.
		cl.show(cardholder, rb.getString("GUI.CategoryPulldown.AudioOutput"));

		// Slot numbers are the device setting indexes shared with devctl: 0 to 4 audio input, 5 to
		// 11 audio output, 14 timing and 17 to 22 video; slots 12, 13, 15, 16 and 23 stay null.
		control = new Component[NUM_DEVS];
		display = new Component[NUM_DEVS];

		control[0] = mic_gain_hsb;
		control[1] = line_gain_left_hsb;
		control[2] = line_gain_right_hsb;
		// Both input checkboxes map to setting 3; get_control_value reads it through
		// get_selected_checkbox.
		CheckboxHolder ch3 = new CheckboxHolder(2);
		ch3.hold_checkbox(0, input_sel_rad1);
		ch3.hold_checkbox(1, input_sel_rad2);
		control[3] = ch3;
		control[4] = mon_vol_hsb;

		display[0] = mic_gain_display;
		display[1] = line_gain_left_display;
		display[2] = line_gain_right_display;
		display[3] = null;
		display[4] = mon_vol_display;

		control[5] = vol_hsb;
		control[6] = balance_hsb;
		control[7] = treble_hsb;
		control[8] = bass_hsb;
		// Holder order is auto, speaker, headphone; positions 1 and 2 are the boxes that
		// set_control_value and ItemL check, clear, enable and disable for the output modes.
		CheckboxHolder ch9 = new CheckboxHolder(3);
		ch9.hold_checkbox(0, output_sel_rad1);
		ch9.hold_checkbox(1, output_sel_rad2);
		ch9.hold_checkbox(2, output_sel_rad3);
		control[9] = ch9;
		control[10] = mute_cb;
		control[11] = enhance_cb;

		display[5] = vol_display;
		display[6] = balance_display;
		display[7] = treble_display;
		display[8] = bass_display;
		display[9] = null;
		display[10] = null;
		display[11] = null;
		display[12] = null;
		display[13] = null;

		control[14] = res_choice;
		display[14] = null;
		display[15] = null;

		control[16] = null;

		control[17] = brightness_hsb;
		control[18] = contrast_hsb;
		control[19] = color_hsb;
		control[20] = tint_hsb;
		control[21] = filter_hsb;
		control[22] = trap_cb;
		control[23] = null;

		display[16] = null;
		display[17] = brightness_display;
		display[18] = contrast_display;
		display[19] = color_display;
		display[20] = tint_display;
		display[21] = filter_display;
		display[22] = null;
		display[23] = null;

		// Two-button dialog; ItemL reads the chosen button through get_answer after each showing.
		conf_dialog = new CDialog(this, rb.getString("GUI.ConfirmationDialog.OK"), rb.getString("GUI.ConfirmationDialog.Cancel"));
		conf_dialog.setTitle(rb.getString("GUI.ConfirmationDialog.Title"));

		addWindowListener(new WindowA(this));

		// register listeners
		AdjustmentL adjustmentL = new AdjustmentL();
		mic_gain_hsb.addAdjustmentListener(adjustmentL);
		line_gain_left_hsb.addAdjustmentListener(adjustmentL);
		line_gain_right_hsb.addAdjustmentListener(adjustmentL);
		mon_vol_hsb.addAdjustmentListener(adjustmentL);
		vol_hsb.addAdjustmentListener(adjustmentL);
		balance_hsb.addAdjustmentListener(adjustmentL);
		treble_hsb.addAdjustmentListener(adjustmentL);
		bass_hsb.addAdjustmentListener(adjustmentL);
		brightness_hsb.addAdjustmentListener(adjustmentL);
		contrast_hsb.addAdjustmentListener(adjustmentL);
		color_hsb.addAdjustmentListener(adjustmentL);
		tint_hsb.addAdjustmentListener(adjustmentL);
		filter_hsb.addAdjustmentListener(adjustmentL);

		ActionL actionL = new ActionL();
		if (test_set_button != null)
			test_set_button.addActionListener(actionL);
		if (test_get_button != null)
			test_get_button.addActionListener(actionL);

		// category_choice only switches cards; every other source here maps to a device setting.
		ItemL itemL = new ItemL();
		category_choice.addItemListener(itemL);
		input_sel_rad1.addItemListener(itemL);
		input_sel_rad2.addItemListener(itemL);
		output_sel_rad1.addItemListener(itemL);
		output_sel_rad2.addItemListener(itemL);
		output_sel_rad3.addItemListener(itemL);
		mute_cb.addItemListener(itemL);
		enhance_cb.addItemListener(itemL);
		res_choice.addItemListener(itemL);
		trap_cb.addItemListener(itemL);

		// set_visible below calls into devctl, so it has to exist first.
		devctl = new DevControl(this, host, port);

		// in hotkey mode, watch for the hotkey; the window stays
		// hidden until it is pressed unless exit_on_hotkey_mode
		// is set
		if (hotkey_mode) {
			// Starts the hotkey thread; in exit mode the window shows at once and the hotkey
			// quits, otherwise it starts hidden with polling paused until the first hotkey press.
			enable_hotkey_detection(hotkey);
			if (exit_on_hotkey_mode)
				set_visible(true);
			else
				set_visible(false);
		} else {
			set_visible(true);
		}
	}

	/**
	 * Formats a resource message with one argument; the three overloads differ only in how the
	 * argument is turned into a String first.
	 */
	private String simple_msg(String msg_name, String sub1)
	{
		String result;
		Object mf_args[] = new Object[1];

		mf_args[0] = sub1;

		result = MessageFormat.format(rb.getString(msg_name), mf_args);
		return result;
	}

	private String simple_msg(String msg_name, char sub1)
	{
		String result;
		Object mf_args[] = new Object[1];

		mf_args[0] = String.valueOf(sub1);

		result = MessageFormat.format(rb.getString(msg_name), mf_args);
		return result;
	}

	private String simple_msg(String msg_name, int sub1)
	{
		String result;
		Object mf_args[] = new Object[1];

		// Integer.toString keeps the number free of the locale grouping MessageFormat would apply
		// to a Number, so 1000 stays 1000 rather than 1,000.
		mf_args[0] = Integer.toString(sub1);

		result = MessageFormat.format(rb.getString(msg_name), mf_args);
		return result;
	}

	/**
	 * Printed to standard error after an invalid option, just before exiting.
	 */
	private void usage()
	{
		String msg = rb.getString("Errors.CommandLine.Usage");
		System.err.print(msg + "\n\n");
	}

	/**
	 * Splits a space-separated spec: Shift, Ctrl, Alt and Meta (case-sensitive) set modifier flags
	 * and the first other token is the key, so Ctrl Alt F5 gives ctrl, alt and key F5. Later
	 * non-modifier tokens are reported and ignored, and with no such token the key passed on is
	 * null.
	 */
	private void enable_hotkey_detection(String hotkeys)
	{
		boolean shift_key = false;
		boolean ctrl_key = false;
		boolean alt_key = false;
		boolean meta_key = false;
		String	key_str = null;

		StringTokenizer st = new StringTokenizer(hotkeys, " ");
		while (st.hasMoreElements()) {
			String el = st.nextToken();
			if (el.equals("Shift")) {
				shift_key = true;
			} else if (el.equals("Ctrl")) {
				ctrl_key = true;
			} else if (el.equals("Alt")) {
				alt_key = true;
			} else if (el.equals("Meta")) {
				meta_key = true;
			} else {
				if (key_str == null) {
					key_str = el;
				} else {
					String msg = rb.getString("Errors.HotKey.MultipleKeys");
					System.err.println(msg + "\n");
				}

			}
		}

		// The native watch runs on its own thread, leaving the constructor free to go on and set
		// visibility.
		HotKeyThread hkt = new HotKeyThread(this, key_str, shift_key, ctrl_key, alt_key, meta_key);
		hkt.start();
	}

	/* toggle the visibility of the window if the hotkey is hit */
	public void toggle_visibility ()
	{
		Debug.printme("XXX visibility toggled\n");

		// In exit mode any hotkey press ends the program instead of toggling.
		if (exit_on_hotkey_mode)
			System.exit(0);

		// Uses setVisible directly, so it pauses or resumes polling itself, as set_visible does.
		if (isVisible()) {
			setVisible(false);
			devctl.poll_pause();
		} else {
			setVisible(true);
			devctl.poll_continue();
		}
	}

	/**
	 * msg_name is a resource key, such as the ones persist returns, not message text.
	 */
	public void post_error (String msg_name)
	{
		if (error_dialog == null) {
			error_dialog = new CDialog(this, rb.getString("GUI.ErrorDialog.OK"), rb.getString("GUI.ErrorDialog.Cancel"));
			error_dialog.set_title(rb.getString("GUI.ErrorDialog.Title"));
		}

		// Hiding, changing the text and showing again re-shows the dialog with the new message
		// even when it is already up.
		error_dialog.setVisible(false);
		error_dialog.set_message_text(rb.getString(msg_name), false);
		error_dialog.setVisible(true);
	}

	public void unpost_all_errors ()
	{
		// for now, just have one

		if (error_dialog != null && error_dialog.isVisible())
			error_dialog.setVisible(false);
	}

	/**
	 * Polling is resumed before the window shows and paused before it hides.
	 */
	public void set_visible (boolean vis)
	{
		if (vis)
			devctl.poll_continue();
		else
			devctl.poll_pause();

		super.setVisible(vis);
	}

	/**
	 * Height of the on-screen icon area centred on the screen, and the gap kept above it when the
	 * window is positioned.
	 */
	static final int	OSD_ICON_HEIGHT = 128;
	static final int	OSD_VERT_SPACE = 16;

	/**
	 * Adds cmp to a GridBagLayout container at cell (x, y) spanning w by h, with top, left, bottom
	 * and right as insets and wx, wy as weights.
	 */
	private void gb_add(Container to, Component cmp,
		int x, int y, int w, int h, int anchor, int fill,
		int top, int left, int bottom, int right, int wx, int wy)
	{
		GridBagConstraints con = new GridBagConstraints();

		con.gridx = x;
		con.gridy = y;
		con.gridwidth = w;
		con.gridheight = h;
		con.anchor = anchor;

		// Insets are set only when one of them is positive; a negative one beside it is kept, as
		// trap_cb's left inset of -5 beside its right inset of 8.
		if (top > 0 || left > 0 || bottom > 0 || right > 0)
			con.insets = new Insets(top, left, bottom, right);

		con.fill = fill;

		con.weightx = wx;
		con.weighty = wy;

		// The card holder alone gets 20 pixels of extra internal width.
		if (cmp == cardholder) {
			con.ipadx = 20;
		}

		to.add(cmp, con);
	}

	private Choice		category_choice;
	private Label		choice_cap;
	private Label		card_label;
	private Label		copyright_cap;

	/**
	 * CardLayout container holding the four category panels, named by their pulldown strings.
	 */
	private Panel		cardholder;

	// category panels##################################
	private Panel		audio_input_panel;
	private Panel		audio_output_panel;
	private Panel		display_panel;
	private Panel		video_panel;

	private Panel		audio_input_panel2;
	private Panel		audio_output_panel2;
	private Panel		display_panel2;
	private Panel		video_panel2;

	// audio output#####################################
	private Label		audio_output_label;
	private Label		output_sel_cap;
	private Label		vol_cap;
	private Label		balance_cap;
	private Label		mute_cap;
	private Label		enhance_cap;
	private Label		treble_cap;
	private Label		bass_cap;
	private CLabel		vol_display;
	private CLabel		balance_display;
	private CLabel		treble_display;
	private CLabel		bass_display;
	private Checkbox	output_sel_rad1;
	private Checkbox	output_sel_rad2;
	private Checkbox	output_sel_rad3;
	private Checkbox	mute_cb;
	private Checkbox	enhance_cb;
	private CScrollbar	vol_hsb;
	private CScrollbar	balance_hsb;
	private CScrollbar	treble_hsb;
	private CScrollbar	bass_hsb;

	// audio input######################################
	private Label		audio_input_label;
	private Label		input_sel_cap;
	private Label		mic_gain_cap;
	private Label		line_gain_left_cap;
	private Label		line_gain_right_cap;
	private Label		mon_vol_cap;
	private CLabel		mic_gain_display;
	private CLabel		line_gain_left_display;
	private CLabel		line_gain_right_display;
	private CLabel		mon_vol_display;
	private Checkbox	input_sel_rad1;
	private Checkbox	input_sel_rad2;
	private CheckboxGroup	input_sel_group;
	private CScrollbar	mic_gain_hsb;
	private CScrollbar	line_gain_left_hsb;
	private CScrollbar	line_gain_right_hsb;
	private CScrollbar	mon_vol_hsb;

	// display - not much################################
	private Label		display_label;
	private Label		res_cap;
	private Choice		res_choice;

	// video ###########################################
	private Label		video_label;
	private Label		brightness_cap;
	private Label		contrast_cap;
	private Label		color_cap;
	private Label		tint_cap;
	private Label		filter_cap;
	private Label		trap_cap;		// "color trap"
	private CLabel		brightness_display;
	private CLabel		contrast_display;
	private CLabel		color_display;
	private CLabel		tint_display;
	private CLabel		filter_display;
	private Checkbox	trap_cb;
	private CScrollbar	brightness_hsb;
	private CScrollbar	contrast_hsb;
	private CScrollbar	color_hsb;
	private CScrollbar	tint_hsb;
	private CScrollbar	filter_hsb;

	/**
	 * Values shown as 0 in the balance and tone labels; get_display_value prints offsets from
	 * them.
	 */
	static final int	BALANCE_MIDDLE = 32;
	static final int	TONE_MIDDLE = 6;

	/**
	 * Handles every scrollbar: finds the setting index, reads the value, refreshes the label and
	 * forwards the change to devctl.
	 */
	class AdjustmentL
	implements AdjustmentListener
	{
		public void adjustmentValueChanged (AdjustmentEvent e)
		{
			Object source = e.getSource();

			int new_value = 0;

			Debug.printme("event is " + e);

			// An unknown source is only logged; the device is left untouched.
			int n = component_to_setting_index((Component)source);

			if (n == -1) {
				Debug.printme("adjustmentValueChanged(): ERROR - unknown component");
				return;
			}

			new_value = get_control_value(n);

			Debug.printme("+++++ in SettingsGUI::adjustmentValueChanged() - setting " + n + " changed to " + new_value);

			// The label is updated before devctl hears of the change.
			if (display[n] != null) {
			Debug.printme("XXX 1");
				String disp_val_str = get_display_value(n, new_value);
			Debug.printme("XXX 2");

				((Label)display[n]).setText(disp_val_str);
			}

			Debug.printme("XXX 3");

			devctl.gui_control_changed(n, new_value);
		}
	}

	/**
	 * Only the test buttons are routed here: test_set dumps devctl state, test_get logs one
	 * control's value, and any other source is treated as a setting change.
	 */
	class ActionL
	implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

			if (source == test_set_button) {
				devctl.dump_a_rama(-1);
			} else if (source == test_get_button) {
				String str = test_index_tf.getText();

				// Integer.decode accepts decimal, 0x hex or leading-0 octal; bad text throws
				// NumberFormatException out of the handler.
				int index = Integer.decode(str).intValue();

				int val = get_control_value(index);

				Debug.printme("index " + index + ", value " + val);
			} else {
				int n = component_to_setting_index((Component)source);

				if (n == -1) {
					Debug.printme("actionPerformed(): ERROR - unknown component");
					return;
				}

				int new_value = get_control_value(n);

				Debug.printme("+++++ in SettingsGUI::actionPerformed() - setting " + n + " changed to " + new_value);

				devctl.gui_control_changed(n, new_value);
			}
		}
	}

	/**
	 * Handles checkboxes and Choices; output selection (index 9) and resolution (index 14) follow
	 * extra rules, and every other setting updates its label and goes straight to devctl.
	 */
	class ItemL
	implements ItemListener
	{
		// true while the resolution confirmation dialogs are up,
		// so that selection events caused meanwhile are ignored
		private boolean conductingResDialog = false;

		public void itemStateChanged(ItemEvent e)
		{
			int new_value = 0;
			int last_value = 0;

			Object source = e.getSource();

			// A category change touches only the heading and the visible card; nothing goes to
			// devctl.
			if (source == category_choice) {
				String selstr = category_choice.getSelectedItem();

				// Two leading spaces and upper case, matching the heading set in the constructor.
				card_label.setText("  " + selstr.toUpperCase());

				CardLayout cl = (CardLayout)cardholder.getLayout();
				// The selected text doubles as the card name, as set up in the constructor.
				cl.show(cardholder, selstr);

				return;
			}

			int n = component_to_setting_index((Component)source);

			if (n == -1) {
				Debug.printme("itemStateChanged(): ERROR - unknown component");
				return;
			}

			Debug.printme("gui component " + n + " got changed");

			new_value = get_control_value(n);

			// Compared with the device's current value, so events that leave the setting unchanged
			// send nothing.
			last_value = devctl.get_newt_value(n);

			// keep the high-order (0x8000) bit of the device value

			if (((last_value & 0x8000) != 0) && ((new_value & 0x8000) == 0)) {
				Debug.printme("new_value was " + new_value);
				// The short cast sign-extends: new_value 1 becomes 0x8001, stored as -32767; bit
				// 0x8000 stays set, so the later tests still see it.
				new_value = (short)(new_value | 0x8000);
				Debug.printme("new_value adjusted is " + new_value);
			}

			Debug.printme("new_value = " + new_value + ", last_value = " + last_value);

			// Equal values return before any label, dialog or device update.
			if (new_value == last_value)
				return;

			// Output selection: keep at least one box checked, lock the speaker and headphone
			// boxes while auto is on, and show which output auto picked.
			if (n == 9) {
				CheckboxHolder cbh = (CheckboxHolder)control[n];
				// Combined value of the holder's boxes; 0 means this click cleared the last
				// checked box.
				int cbv = cbh.get_all_checkbox_values(true);

				Debug.printme("output sel value is " + cbv);

				// everything got unchecked - force the
				// clicked checkbox back on
				if (cbv == 0) {
					// Returning here skips devctl, so the device keeps its value.
					Checkbox cb = (Checkbox)source;
					Debug.printme("force checkbox back on");
					cb.setState(true);
					return;
				}

				// A checked auto box disables the manual choices; an unchecked one enables them.
				if (cbh.get_checkbox_state(0)) {
					// this is the auto checkbox
					cbh.get_checkbox(1).setEnabled(false);
					cbh.get_checkbox(2).setEnabled(false);
				} else {
					cbh.get_checkbox(1).setEnabled(true);
					cbh.get_checkbox(2).setEnabled(true);
				}

				// with auto on, the 0x8000 bit tells which
				// output is in use
				if (cbh.get_checkbox_state(0)) {
					// Example: a value of 0x8000 under auto checks headphone and clears speaker;
					// without the bit speaker is checked, matching set_control_value's decoding.
					if ((new_value & 0x08000) != 0) {
						Debug.printme("just got turned to auto\n");
						Debug.printme("got high order bit\n");
						cbh.set_checkbox_state(1, false);
						cbh.set_checkbox_state(2, true);
					} else {
						Debug.printme("just got turned to auto\n");
						Debug.printme("not high order bit\n");
						cbh.set_checkbox_state(1, true);
						cbh.set_checkbox_state(2, false);
					}
				}
			}

			// Resolution: ask first, apply, then ask again to keep it before RES_CHANGE_TIMEOUT
			// seconds pass; any answer other than keep reverts.
			if (n == 14) {
				// Ignores events while these dialogs are up; the flag is cleared on the early no
				// path and after the keep or revert path.
				if (conductingResDialog) {
					return;
				}

				conductingResDialog = true;

				String msg;

				msg = simple_msg("GUI.Display.ResRefresh.Confirm.Message1", RES_CHANGE_TIMEOUT);

				conf_dialog.set_message_text(msg, true);

				conf_dialog.setVisible(true);

				// 0 == no
				if (conf_dialog.get_answer() == 0) {
					// restore the previous selection
					set_control_value(n, last_value);

					conductingResDialog = false;
					return;
				} else {

					TimeoutThread tt;

					// change the resolution
					conf_dialog.setVisible(false);
					// The new resolution reaches devctl only after the first yes; a no leaves the
					// device untouched.
					devctl.gui_control_changed(n, new_value);

					conf_dialog.set_message_text(rb.getString("GUI.Display.ResRefresh.Confirm.Message2"), true);
					// Started before the prompt is shown, so an unanswered prompt is closed after
					// RES_CHANGE_TIMEOUT seconds.
					tt = new TimeoutThread(SettingsGUI.this, conf_dialog, RES_CHANGE_TIMEOUT);
					tt.start();

					conf_dialog.setVisible(true);

					// closed by the user or by the
					// timeout - stop the timeout thread
					tt.disarm();

					// Answers 0 and -1 both take the revert branch; any other answer keeps the new
					// resolution.
					int answer = conf_dialog.get_answer();
					if (answer != 0 && answer != -1) {
						// yes chosen - if allowed,
						// ask the user whether he
						// wants to save the
						// settings
						try {

							String cid = null;
							boolean saving = false;
							// The token supplies the name and CID passed to the helper; canPersist
							// decides whether the save prompt is offered.
							Token token = new Token();
							if (canPersist(token)) {
								msg = rb.getString("GUI.Display.ResRefresh.Confirm.Save");
								conf_dialog.set_message_text(msg, true);
								conf_dialog.setVisible(true);
								// Answer 1 on the save prompt sets saving, which persist receives
								// as its personal flag.
								if (conf_dialog.get_answer() == 1) {
									saving = true;
								}
							}

							// With no CID nothing is stored; otherwise persist runs even when the
							// save prompt was not offered, with saving false.
							if ((cid = token.getCID()) != null) {
								// getResNameForIndex takes the device timing index from
								// get_control_value, not the Choice position.
								String status = persist(saving, token.getName(), cid, getResNameForIndex(new_value));
								// A non-null status is a resource key, shown through post_error.
								if (status != null) {
									post_error(status);
								}
							}
						}
						catch (InvalidSessionException x) {
							String msgStr = x.getMessage();
							System.err.println(msgStr);
							Log.unexpectedError(msgStr);
						}
					} else {
						// not confirmed or timed out -
						// go back to the previous
						// resolution

						conf_dialog.setVisible(false);
						// Both the Choice and the device go back to last_value before the reverted
						// notice is shown.
						set_control_value(n, last_value);
						devctl.gui_control_changed(n, last_value);

						conf_dialog.set_message_text(rb.getString("GUI.Display.ResRefresh.Confirm.Message3"), false);
						conf_dialog.setVisible(true);
					}
					conductingResDialog = false;
				}
			}
			else {
				if (display[n] != null) {
					String disp_val_str = get_display_value(n, new_value);

					((Label)display[n]).setText(disp_val_str);
				}

				devctl.gui_control_changed(n, new_value);
			}
		}

		/**
		 * Maps a device timing index to the name given to the helper; the order follows device
		 * indexes, so index 4 gives 1024x768@60, which the Choice lists at position 9. An index of
		 * 29 or more throws ArrayIndexOutOfBoundsException.
		 */
		String getResNameForIndex(int index) {
			String[] resNames = {
				"standard",
				"monitor",
				"640x480@85",
				"800x600@85",
				"1024x768@60",
				"1024x768@75",
				"1152x900@66",
				"1152x900@76",
				"1280x1024@60",
				"1280x1024@66",
				"1280x1024@75",
				"1280x1024@76",
				"1280x1024@85",
				"1024x768@85",
				"640x480@60",
				"800x600@60",
				"custom",
				"640x480@75",
				"800x600@75",
				"1600x1024@60",
				"1600x1200@60d",
				"1600x1200@75",
				"1920x1080@60d",
				"1920x1080@70",
				"1920x1080@72",
				"1920x1200@60d",
				"1920x1200@70",
				"1600x1200@60",
				"1400x1050@60",
			};

			return resNames[index];
		}
	}

	/**
	 * Offers the save prompt only when the boolean system property read here is true and the token
	 * reports itself as personal; Boolean.getBoolean is true only for the text true, ignoring
	 * case.
	 */
	boolean canPersist(Token token)
	{
		boolean toPersist = false;

		if (Boolean.getBoolean("SUN_SUNRAY_DATASTORE")) {
			toPersist = token.isPersonal();
		}

		return toPersist;
	}

	//  return non null error string if any otherwise, null
	String persist(boolean personal, String name, String cid, String resName)
	{
		// Runs the helper with the resolution name, writes the session credential and a line
		// separator to its standard input, echoes its error output to stderr and the log, and
		// waits for it. Returns null on success or a resource key: NotInSession, HelperExecFailed,
		// HelperPipeFailed, or HelperFailed for a nonzero exit, which replaces an earlier pipe
		// error.
		String error = null;
		SessionCred cred = null;
		Process p;
		
		try {
			// Without a session the helper is never started.
			cred = new SessionCred();
		}
		catch (InvalidSessionException x) {
			String msgStr = x.getMessage();
			System.err.println(msgStr);
			Log.unexpectedError(msgStr);
			return "Errors.Preferences.NotInSession";
		}

		try {
			String[] cmd;
			// personal true gives the command without -s; false adds -s before -t. String.valueOf
			// turns a null name or CID into the text null.
			if (personal)
				cmd = new String[] { PREFS_HELPER_PATH, "resolution",
						"-t", String.valueOf(name), "-c", String.valueOf(cid), String.valueOf(resName) };
			else
				cmd = new String[] { PREFS_HELPER_PATH, "resolution", "-s",
						"-t", String.valueOf(name), "-c", String.valueOf(cid), String.valueOf(resName) };
			// nothing reads the helper's output, so it goes nowhere rather than filling a pipe
			p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException x) {
			String msgStr = x.getMessage();
			System.err.println(msgStr);
			Log.unexpectedError(msgStr);
			return "Errors.Preferences.HelperExecFailed";
		}

		// The credential travels on the helper's standard input rather than its command line.
		BufferedOutputStream out = new BufferedOutputStream(p.getOutputStream());
		byte[] data = (cred.getCred() + System.getProperty("line.separator")).getBytes();
		try {
			out.write(data, 0, data.length);
		} catch (IOException x) {
			String msgStr = x.getMessage();
			System.err.println(msgStr);
			Log.unexpectedError(msgStr);
			error = "Errors.Preferences.HelperPipeFailed";
		}
		// The close runs even after a failed write, so the helper's input is ended either way.
		try {
			out.close();
		} catch (IOException x) {
			String msgStr = x.getMessage();
			System.err.println(msgStr);

			Log.unexpectedError(msgStr);
		}

		// pass the helper's error output on
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		// Reads until end of stream; an IOException is logged and the reading retried.
		for (;;) {
			try {
				String nextLine;
				while ((nextLine = r.readLine()) != null) {
					System.err.println(nextLine);

					Log.unexpectedError(nextLine);
				}
				break;
			} catch (IOException x) {
				String msgStr = x.getMessage();
				System.err.println(msgStr);

				Log.unexpectedError(msgStr);
			}
		}
		try {
			r.close();
		} catch (IOException x) {
			String msgStr = x.getMessage();
			System.err.println(msgStr);

			Log.unexpectedError(msgStr);
		}

		// Waits for the exit status, logging and waiting again if interrupted; this is where the
		// method returns after a successful start.
		for (;;) {
			try {
				if (p.waitFor() != 0)
					error = "Errors.Preferences.HelperFailed";
				return error;
			} catch (InterruptedException x) {
				String msgStr = x.getMessage();
				System.err.println(msgStr);

				Log.unexpectedError(msgStr);
			}
		}
	}

	// closes the resolution confirmation dialog if it's still up
	// when the timeout expires
	static class TimeoutThread
	extends Thread
	{
		/**
		 * armed is read and written only under armedLock, so a disarm that lands during the sleep
		 * still stops the hide below.
		 */
		boolean	armed;
		int	duration;	// seconds
		CDialog	dialog;

		Object	armedLock;

		private final SettingsGUI gui;

		private TimeoutThread (SettingsGUI gui) {
			this.gui = gui;
			armed = true;
			armedLock = new Object();
		}

		protected TimeoutThread (SettingsGUI gui, CDialog dialog, int duration) {
			this.gui = gui;
			armed = true;
			armedLock = new Object();

			this.dialog = dialog;
			this.duration = duration;
		}

		/**
		 * Called by ItemL once the keep prompt closes; after this returns, run will not hide the
		 * dialog.
		 */
		protected void disarm () {
			synchronized(armedLock) {
				armed = false;
			}
		}

		public void run ()
		{
			Thread.currentThread().setName("TimeoutThread");

			Debug.printme("in TimeoutThread::run");

			try {
				Debug.printme("before sleep");
				// duration is in seconds, so 10 gives a 10000 ms sleep; disarm does not wake the
				// thread, it only clears the flag.
				sleep(duration * 1000);
				Debug.printme("after sleep");

				// disarm() called?
				synchronized(armedLock) {
					// A prompt that was already dismissed, or whose timer was disarmed, is left
					// alone.
					if (armed && dialog.isVisible()) {
						Debug.printme("dialog still visible after timeout - closing now.");
						dialog.setVisible(false);
					}
				}
			} catch (InterruptedException x) {
				System.err.println(x);
			}

		}
	}

	static class HotKeyThread
	extends Thread
	{
		/**
		 * Key name and modifier flags parsed by enable_hotkey_detection, passed unchanged to the
		 * native watch.
		 */
		String	key_string;
		boolean	shift_key;
		boolean	ctrl_key;
		boolean	alt_key;
		boolean	meta_key;

		private final SettingsGUI gui;

		public HotKeyThread (SettingsGUI gui, String key_string, boolean shift_key, boolean ctrl_key,
					boolean alt_key, boolean meta_key)
		{
			this.gui = gui;
			this.key_string = key_string;
			this.shift_key  = shift_key;
			this.ctrl_key   = ctrl_key;
			this.alt_key    = alt_key;
			this.meta_key   = meta_key;
		}

		public void run ()
		{

			Thread.currentThread().setName("HotKey");

			// Any nonzero result prints the localized message and ends the whole program with
			// status 1.
			if (gui.watchForHotKeys(key_string, shift_key, ctrl_key, alt_key, meta_key) != 0) {
				System.err.println(gui.rb.getString("Errors.HotKey.Exiting") + "\n");
				System.exit(1);
			}

		}
	}

	static class WindowA
	extends WindowAdapter
	{
		/**
		 * The frame whose events are handled; events from other windows are ignored.
		 */
		private final SettingsGUI gui;

		WindowA (SettingsGUI gui)
		{
			this.gui = gui;
		}

		public void windowClosing(WindowEvent e) {
			if (e.getSource() == gui) {
				// In toggle mode, closing only hides the window and pauses polling so the hotkey
				// can bring it back; otherwise the window is disposed and the program exits with
				// status 0.
				if (gui.hotkey_mode && !gui.exit_on_hotkey_mode) {
					gui.set_visible(false);
				} else {
					gui.setVisible(false);
					gui.dispose();

					System.exit(0);
				}
			}
		}

		public void windowIconified(WindowEvent e) {
			Debug.printme("XXX window iconified\n");
			if (e.getSource() == gui) {
				// No polling while iconified; it resumes on de-iconify.
				gui.devctl.poll_pause();
			}
		}

		public void windowDeiconified(WindowEvent e) {
			Debug.printme("XXX window de-iconified\n");
			if (e.getSource() == gui) {
				gui.devctl.poll_continue();
			}
		}
	}

	// map gui components to control array indexes
	private int component_to_setting_index (Component cmp)
	{
		// Linear scan over the slots; a CheckboxHolder matches when any box it holds is the
		// source, so output_sel_rad3 gives 9 and input_sel_rad1 gives 3. Returns -1 when nothing
		// matches.
		for (int i = 0; i < NUM_DEVS; i++) {

			if (control[i] == null)
				continue;

			// The test uses the exact class name, so a subclass of CheckboxHolder would be
			// compared as a single component.
			if (!control[i].getClass().getName().equals("CheckboxHolder")) {
				if (cmp == control[i]) {
					return i;
				}
			} else {
				// SPECIAL CASE - CheckBoxHolders have multiple checkboxes
				CheckboxHolder ch = (CheckboxHolder)control[i];
				for (int p = 0; p < ch.get_num_checkboxes(); p++) {
					if (cmp == ch.get_checkbox(p)) {
						return i;
					}
				}
			}

		}
		return -1;
	}

	public boolean set_control_value (int idx, int v)
	{
		// Indexes past the end of the array are reported and ignored, and the caller gets false.
		if (idx >= control.length) {
			System.err.println("Unrecognised device parameter index (" + idx + ") ignored");
			return false;
		}

		// not all slots are filled, so a null entry isn't an error
		if (control[idx] == null) {
			return false;
		}

		int value = v;

		Debug.printme("+++++ in SettingsGUI::set_control_value (" + idx + ", " + value + ")");

		// Dispatch uses the exact runtime class name, so each branch covers only that class and
		// anything else returns false.
		String classname = control[idx].getClass().getName();

		if (classname.equals("CScrollbar")) {
			Debug.printme("about to call setValue (" + value + ")");
			((CScrollbar)control[idx]).setValue(value);
		} else if (classname.equals("java.awt.Checkbox")) {
			// Checkboxes accept only 0 or 1; any other value leaves the box alone and returns
			// false.
			if (value == 0) {
				((Checkbox)control[idx]).setState(false);
			} else if (value == 1) {
				((Checkbox)control[idx]).setState(true);
			} else {
				return false;
			}
		} else if (classname.equals("CheckboxHolder")) {
			// Output selection decoding: bit 0x8000 marks the output auto picked and the low bits
			// give the manual mode.
			if (idx == 9) {
				boolean[] cbvalue = new boolean[3];

				CheckboxHolder ch = (CheckboxHolder)control[idx];

				boolean high_order_bit = false;
				// Example: 0x8000 strips to 0 with the flag set, giving auto and headphone
				// checked; 0 gives auto and speaker; 3 gives speaker and headphone with auto off.
				if ((value & 0x8000) != 0) {
					value = value & 0x7FFF;
					high_order_bit = true;
				}

				if (value == 0) {
					Debug.printme("set checkboxes case 1\n");
					cbvalue[0] = true;

					if (high_order_bit != true) {
						cbvalue[1] = true;
						cbvalue[2] = false;
					} else {
						cbvalue[1] = false;
						cbvalue[2] = true;
					}
				} else {
					Debug.printme("set checkboxes case 2\n");
					cbvalue[0] = false;

					if ((value == 1) || (value == 3)) {
						cbvalue[1] = true;
					} else {
						cbvalue[1] = false;
					}

					if ((value == 2) || (value == 3)) {
						cbvalue[2] = true;
					} else {
						cbvalue[2] = false;
					}
				}

				Debug.printme("cbvalue[0] = " + cbvalue[0]);
				Debug.printme("cbvalue[1] = " + cbvalue[1]);
				Debug.printme("cbvalue[2] = " + cbvalue[2]);

				ch.set_checkbox_state(0, cbvalue[0]);
				ch.set_checkbox_state(1, cbvalue[1]);
				ch.set_checkbox_state(2, cbvalue[2]);

				// The manual boxes are greyed out while auto is checked.
				if (cbvalue[0]) {
					ch.get_checkbox(1).setEnabled(false);
					ch.get_checkbox(2).setEnabled(false);
				} else {
					ch.get_checkbox(1).setEnabled(true);
					ch.get_checkbox(2).setEnabled(true);
				}
			} else {
				((CheckboxHolder)control[idx]).set_checkbox_state(value, true);
			}
		} else if (classname.equals("java.awt.TextField")) {
			String s = Integer.toString(value);
			((TextField)control[idx]).setText(s);
		} else if (classname.equals("java.awt.Choice")) {
			// process quirks
			if (idx == 14) {
				// timing (resolution)
				int mapval[] = { 0, 1, 5, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 11, 3, 6, 2, 4, 7,
						20, 22, 23, 24, 25, 26, 27, 28, 21, 19 };
				// mapval turns a device timing index into a Choice position, so device 4 becomes
				// position 9 (1024x768 @ 60 Hz) and device 16 becomes position 2, the site-defined
				// entry; values past its 29 entries are refused.
				if (value >= mapval.length) {
					System.err.println("Unrecognised timing index (" + value + ") ignored");
					return false;
				}
				value = mapval[value];
			}
			((Choice)control[idx]).select(value);
		} else {
			return false;
		}

		// The label is formatted from the value after any mapping; the Choice and checkbox slots
		// have no label.
		if (display[idx] != null) {
			String disp_val_str = get_display_value(idx, value);
			((Label)display[idx]).setText(disp_val_str);
		}

		// true means the widget was updated.
		return true;
	}

	public int get_control_value (int idx)
	{
		// Return -1 on failure

		int value;

		// idx must lie in 0 to NUM_DEVS-1; an empty slot gives -1.
		if (control[idx] == null) {
			return -1;
		}

		String classname = control[idx].getClass().getName();

		if (classname.equals("CScrollbar")) {
			value = ((CScrollbar)control[idx]).getValue();
		} else if (classname.equals("java.awt.Checkbox")) {
			if (((Checkbox)control[idx]).getState())
				value = 1;
			else
				value = 0;
		} else if (classname.equals("CheckboxHolder")) {

			if (idx == 9) {
				// The switch turns the holder's combined value into the device code that
				// set_control_value decodes: 1 speaker, 2 headphone, 3 both, 0x8000 auto with
				// headphone, 0 auto with speaker; any other combination also gives 0.
				int cbv = ((CheckboxHolder)control[idx]).get_all_checkbox_values(true);

				switch (cbv) {
				case 0x01:
					// on headphone only
					value = 2;
					break;

				case 0x02:
					// on speaker only
					 value = 1;
					break;

				case 0x03:
					// both, no auto
					 value = 3;
					break;

				case 0x05:
					// auto, headphone selected
					value = 0x08000;
					break;

				case 0x06:
					// auto, speaker selected
					value = 0;
					break;

				default:
					value = 0;
				}
			} else {
				// Other holders report get_selected_checkbox, the counterpart of
				// set_checkbox_state(value, true) in set_control_value.
				value = ((CheckboxHolder)control[idx]).get_selected_checkbox();
			}
		} else if (classname.equals("java.awt.TextField")) {
			String valstr = ((TextField)control[idx]).getText();
			try {
				// Unparsable text gives -1.
				value = Integer.decode(valstr).intValue();
			} catch (NumberFormatException x) {
				return -1;
			}
		} else if (classname.equals("java.awt.Choice")) {

			value = ((Choice)control[idx]).getSelectedIndex();

			if (idx == 14) {
				// timing
				int mapval[] = { 0, 1, 16, 14, 17, 2, 15, 18, 3, 4, 5, 13, 6, 7, 8, 9, 10, 11,
						 12, 28, 19, 27, 20, 21, 22, 23, 24, 25, 26 };
				// The inverse of set_control_value's table: Choice position 9 gives device 4 and
				// position 2 gives device 16.
				value = mapval[value];
			}
		} else {
			// Any other widget class gives -1.
			return -1;
		}

		return value;
	}

	/**
	 * Empty slots are ignored.
	 */
	public void set_control_state (int idx, boolean enable)
	{
		Debug.printme("%%% in set_control_state (" + idx + ", " + enable + ")");

		if (control[idx] == null)
			return;

		control[idx].setEnabled(enable);
	}

	/**
	 * Formats a value for its label: balance (6) as an offset from 32 marked with < or >, treble
	 * and bass (7, 8) as a signed offset from 6, and everything else in decimal. Examples: balance
	 * 30 gives < 2 and 40 gives > 8; treble 4 gives -2 and 9 gives +3.
	 */
	public String get_display_value(int n, int value)
	{
		String returnstr;

		switch (n) {
		case 6:
			if (value == BALANCE_MIDDLE)
				returnstr =  "0";
			else if (value < BALANCE_MIDDLE)
				returnstr =  "< " + (BALANCE_MIDDLE - value);
			else
				returnstr =  "> " + (value - BALANCE_MIDDLE);
			break;
		case 7:
		case 8:
			if (value == TONE_MIDDLE)
				returnstr =  "0";
			else if (value < TONE_MIDDLE)
				returnstr =  "-" + (TONE_MIDDLE - value);
			else
				returnstr =  "+" + (value - TONE_MIDDLE);
			break;
		default:
			returnstr =  Integer.toString(value, 10);
			break;
		}

		return returnstr;
	}

	/**
	 * Writes msg with the native process, thread and LWP ids to the Debug file.
	 */
	public static void printThreadInfo (String msg)
	{
		int pid = getPID();
		int tid = getTID();
		int lwpid = getLWPID();

		Debug.printfile(msg + ": pid = " + pid + ", tid = " + tid + ", lwpid = " + lwpid + "\n");
	}

	/**
	 * Prints the thread tree from the parent group, or from the current group when it has no
	 * parent, then up to 30 threads of the parent group.
	 */
	public void printDebugInfo ()
	{
		System.out.println("----------------------------------------------");

		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		ThreadGroup parent = tg.getParent();
		if (parent == null)
			tg.list();
		else
			parent.list();

		System.out.println(" ");

		// enumerate fills at most 30 slots and leaves the rest null, hence the null check below.
		Thread[] threads = new Thread[30];
		parent.enumerate(threads);
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] != null)
				System.out.println(i + ": " + threads[i].toString());
		}

		System.out.println("----------------------------------------------");
	}

	/**
	 * Runs once the frame has a native peer and font metrics are available, then widens the value
	 * labels to fit their text.
	 */
	public void addNotify ()
	{
		super.addNotify();

		// get font size & tell components, so they can make changes
		Font defaultFont = vol_display.getFont();

		// Without a font or metrics the labels keep their default preferred size.
		if (defaultFont == null) {
			Debug.printme("addNotify(): ERROR - couldn't get font");
			return;
		}

		FontMetrics fmref = vol_display.getFontMetrics(defaultFont);

		if (fmref == null) {
			Debug.printme("addNotify(): ERROR - couldn't get font metrics");
			return;
		}

		// Widest character advance of the label font; the widths below are multiples of it, so 9
		// pixels gives 18 for the input labels and 27 for the rest.
		int fontWdth = fmref.getMaxAdvance();
		Debug.printme("max advance is " + fontWdth);

		// Input labels get two character widths; -1 is passed for the height.
		mic_gain_display.set_preferred_size_overrides(fontWdth * 2, -1);
		line_gain_left_display.set_preferred_size_overrides(fontWdth * 2, -1);
		line_gain_right_display.set_preferred_size_overrides(fontWdth * 2, -1);
		mon_vol_display.set_preferred_size_overrides(fontWdth * 2, -1);

		// Output and video labels get three character widths.
		vol_display.set_preferred_size_overrides(fontWdth * 3, -1);
		balance_display.set_preferred_size_overrides(fontWdth * 3, -1);
		treble_display.set_preferred_size_overrides(fontWdth * 3, -1);
		bass_display.set_preferred_size_overrides(fontWdth * 3, -1);

		brightness_display.set_preferred_size_overrides(fontWdth * 3, -1);
		contrast_display.set_preferred_size_overrides(fontWdth * 3, -1);
		color_display.set_preferred_size_overrides(fontWdth * 3, -1);
		tint_display.set_preferred_size_overrides(fontWdth * 3, -1);
		filter_display.set_preferred_size_overrides(fontWdth * 3, -1);

	}
}
