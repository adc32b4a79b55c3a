package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.whodp.entities.VizCard;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Image;

/**
 * Specialized Whodp VizCard node capable of displaying your doing
 * information.
 */
public class DoingNode extends VizCardNode {
  public static final Object NODE_TYPE = "DOING_NODE"; 
	/**
	 * Creates a DoingNode for display in a VizCard TreeView.
	 * @param view The vizcard tree where this node is to be displayed.
	 * @param card The Whodp VizCard entity this node is to represent
	 */
  public DoingNode(TreeView view, VizCard card) {
		this(view);
		setCard(card);
	}

	/**
	 * Creates a DoingNode for display in a VizCard TreeView.
	 * @param view the vizcard tree where this node is to be displayed.
	 */
	public DoingNode(TreeView view) {
		super(view);
	}

	/**
	 * @return the doing text or null if there is none
	 */
	public String getTip() {
		if (hasDoing()) 
			return doing();
		else
			return null;
	}

	/**
	 * @return the text (value) of the node 
	 */
	public String getText() {
		// Unlike getTip, this returns doing() even when the node has no doing text.
		return doing();
	}

	public Image getImage() {
		return Bitmap.bitmapNamed("style/doing.gif");
	}

	public Image getAltImage() {
		return getImage();
	}

	public Font getFont() {
		return Font.fontNamed(DingPrefs.doingFont());
	}

	public Color getColor() {
		// A new Color is built on every call, so a change in preferences shows without rebuilding
		// the node.
		return new Color(DingPrefs.doingColor());
	}

	public boolean isVisible() {
		// The "vdhide" style hides every doing node whatever its text. Otherwise the node shows
		// only when it has doing text. doingStyle() must not return null.
		if (DingPrefs.doingStyle().equals("vdhide")) 
			return false;
		return hasDoing();
	}

	public Object nodeType() {
		return NODE_TYPE;
	}
}
