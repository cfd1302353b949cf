import java.awt.Checkbox;
import java.awt.Component;

// Holds the checkboxes of one device setting, so that they fill a single control slot.
public class CheckboxHolder extends Component {

	/**
	 * Every slot must be filled through hold_checkbox before the state methods and setEnabled run,
	 * as they use every box.
	 */
	private Checkbox	boxes[];

	public CheckboxHolder (int n)
	{
		boxes = new Checkbox[n];
	}

	public void hold_checkbox (int i, Checkbox cb)
	{
		boxes[i] = cb;
	}

	public Checkbox get_checkbox (int i)
	{
		return boxes[i];
	}

	public int get_num_checkboxes ()
	{
		return boxes.length;
	}

	public boolean get_checkbox_state (int i)
	{
		return boxes[i].getState();
	}

	public void set_checkbox_state (int i, boolean state)
	{
		boxes[i].setState(state);
	}

	// index of the checked box, -1 for none
	public int get_selected_checkbox ()
	{
		// The first checked box wins if more than one is checked.
		for (int i = 0; i < boxes.length; i++) {
			if (boxes[i].getState())
				return i;
		}
		return -1;
	}

	// the states as a bit mask, box 0 in the highest bit; disabled
	// boxes count only when include_disabled is true
	public int get_all_checkbox_values (boolean include_disabled)
	{
		int mask = 0;

		for (int i = 0; i < boxes.length; i++) {
			// Shifting before each box leaves box 0 in the highest bit. With 3 boxes and only box
			// 0 checked, the mask is binary 100, which is 4.
			mask <<= 1;
			if (boxes[i].getState() && (include_disabled || boxes[i].isEnabled()))
				mask |= 1;
		}
		return mask;
	}

	public void setEnabled (boolean b)
	{
		// Enables or disables the holder and all of its boxes together.
		super.setEnabled(b);
		for (int i = 0; i < boxes.length; i++)
			boxes[i].setEnabled(b);
	}
}
