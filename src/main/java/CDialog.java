/*
 * A modal message box: set_message_text lays out one label per line of text and shows or hides
 * Cancel, setVisible(true) centres it on the frame and blocks the caller until it is hidden, and
 * get_answer then tells how it was hidden.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

// Modal message dialog with an OK and an optional Cancel button, centred on its frame.
// get_answer() is 1 after OK, 0 after Cancel and -1 when it was closed any other way.
public class CDialog extends Dialog
implements ActionListener
{
	private Frame	frame;
	private Panel	message_panel;
	private Button	ok_button;
	private Button	cancel_button;
	private int	answer = -1;

	public CDialog (Frame frame, String ok_label, String cancel_label)
	{
		super(frame, true);
		this.frame = frame;

		message_panel = new Panel();
		add(message_panel, "Center");

		Panel bp = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		ok_button = new Button(ok_label);
		ok_button.addActionListener(this);
		bp.add(ok_button);
		cancel_button = new Button(cancel_label);
		cancel_button.addActionListener(this);
		bp.add(cancel_button);
		add(bp, "South");

		addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent e) {
				// Hiding here leaves answer at the -1 that showing set, which is how a window
				// close differs from Cancel.
				setVisible(false);
			}
		});
	}

	public void set_title (String title)
	{
		setTitle(title);
	}

	// with_cancel true shows OK and Cancel, false OK only
	public void set_message_text (String text, boolean with_cancel)
	{
		StringTokenizer st = new StringTokenizer(text, "\n");

		message_panel.removeAll();
		// StringTokenizer drops empty lines, so a text with a blank line between two lines of
		// words gives a two-row grid.
		message_panel.setLayout(new GridLayout(st.countTokens(), 1));
		while (st.hasMoreTokens())
			message_panel.add(new Label("  " + st.nextToken() + "  "));

		cancel_button.setVisible(with_cancel);
		pack();
	}

	public int get_answer ()
	{
		return answer;
	}

	public void setVisible (boolean b)
	{
		if (b) {
			// Reset on every show, so a dialog hidden by a close or from another thread reports -1
			// even after an earlier OK.
			answer = -1;
			setLocationRelativeTo(frame);
		}
		super.setVisible(b);
	}

	public void actionPerformed (ActionEvent e)
	{
		answer = (e.getSource() == ok_button) ? 1 : 0;
		setVisible(false);
	}
}
