import java.awt.Dimension;
import java.awt.Scrollbar;

// A Scrollbar whose preferred size can be overridden.
public class CScrollbar extends Scrollbar {

	private int	pref_width = -1;
	private int	pref_height = -1;

	public CScrollbar (int orientation, int value, int visible, int minimum, int maximum)
	{
		super(orientation, value, visible, minimum, maximum);
	}

	// -1 keeps the computed width or height
	public void set_preferred_size_overrides (int w, int h)
	{
		pref_width = w;
		pref_height = h;
	}

	public Dimension getPreferredSize ()
	{
		return override_size(super.getPreferredSize(), pref_width, pref_height);
	}

	/**
	 * Each -1 keeps that side of d. For example, d of 100x20 with w -1 and h 8 gives 100x8. The
	 * result is always a new Dimension.
	 */
	static Dimension override_size (Dimension d, int w, int h)
	{
		return new Dimension(w == -1 ? d.width : w, h == -1 ? d.height : h);
	}
}
