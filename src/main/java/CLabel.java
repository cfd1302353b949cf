import java.awt.Dimension;
import java.awt.Label;

// A Label whose preferred size can be overridden.
public class CLabel extends Label {

	private int	pref_width = -1;
	private int	pref_height = -1;

	public CLabel (String text, int alignment)
	{
		super(text, alignment);
	}

	// -1 keeps the computed width or height
	public void set_preferred_size_overrides (int w, int h)
	{
		pref_width = w;
		pref_height = h;
	}

	public Dimension getPreferredSize ()
	{
		// -1 keeps the computed value, as in CScrollbar.override_size.
		return CScrollbar.override_size(super.getPreferredSize(), pref_width, pref_height);
	}
}
