/*
 * Models one popup menu entry with a label, an optional icon, a command string, colours, and
 * enabled and highlight state. The constructor works out where the label starts and registers the
 * item with its parent menu. Bounds must be set through setBounds before draw, drawBezel or
 * mouseTrack run, because all three read them. The mouse handlers only change the highlight flag,
 * except mouseClick, which also sends the item's command to the parent's performCommand.
 * minimumSize and draw take the font from the parent when there is one, so the measured size
 * matches what is drawn.
 */
package welrovik.ding.ui2;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.Size;

public class PopupMenuItem {
    // NON-VISUAL DATA ---------------------------------------------------------

    private boolean               _enabled = true;
    /**
     * Only the mouse handlers change this, through the protected setter; draw uses it to pick the
     * highlight colours.
     */
    private boolean               _highlighted = false;

    /**
     * The constructor overwrites this default and may store null, as a separator does. draw and
     * minimumSize skip the label when it is null.
     */
    private String                _label = "";
    private DynamicBitmap         _icon;
    /**
     * Null until setBounds is called.
     */
    private Rect                  _bounds;
    /**
     * Horizontal distance from the left edge of the bounds to the label. Only the constructor and
     * setLabelOffset set it, so setIcon leaves it unchanged.
     */
    private int                   _labelOffset;

    /**
     * May be null. The parent supplies the font and the etched flag, and receives the command on a
     * click.
     */
    private PopupMenu             _parent;
    /**
     * Sent to the parent on a click. The three-argument constructor sets it to the label.
     */
    private String                _command;

    // VISUAL APPEARANCE DATA --------------------------------------------------

    private Color                 _background = Color.lightGray;
    private Color                 _foreground = Color.black;

    /**
     * These replace _background and _foreground while the item is highlighted.
     */
    private Color                 _highlightBackground = Color.white;
    private Color                 _highlightForeground = Color.black;

    // Size of the icon represented in the menu: 16x16.
    public static final Size      ICON_SIZE = new Size(16,16);

    // The horizontal offset of the left edge of the icon or label, with respect
    // to the left edge of the bounds rect.
    public static final int       HORIZ_INSET = 5;

    // The vertical offset of the top edge of the icon or label, with respect
    // to the top edge of the bounds rect.
    public static final int       VERT_INSET = 2;

    // USER INFO ---------------------------------------------------------------

    private Object                _clientData;

    // CONSTRUCTORS ------------------------------------------------------------

    public PopupMenuItem (PopupMenu parent, DynamicBitmap icon, String label,
                          String cmd) {
        _parent = parent;

        _label = label;
        _icon = icon;
        // With an icon the offset is 5 + 16 + 5 = 26, so the label clears the icon. Without an
        // icon it is 5.
        if (_icon != null) _labelOffset = HORIZ_INSET + ICON_SIZE.width + HORIZ_INSET;
        else _labelOffset = HORIZ_INSET;
        _command = cmd;
        // The item is added to the parent before any subclass constructor body runs.
        if (_parent != null) _parent.add(this);
    }

    public PopupMenuItem (PopupMenu parent, DynamicBitmap icon, String label) {
        // The command defaults to the label text.
        this(parent, icon, label, label);
    }

    // PUBLIC INSTANCE METHODS -------------------------------------------------

    // CLIENT DATA MANAGEMENT --------------------------------------------------

    public void setClientData (Object clientData) {
        _clientData = clientData;
    }

    public Object getClientData () { return _clientData; }

    // MEASUREMENTS ------------------------------------------------------------

    public Size minimumSize () {
        // The size starts as insets on both sides, then grows for the icon and the label. For
        // example, with an icon, a 12-pixel font and a 40-pixel label: width = 10 + 16 + 40 + 5 =
        // 71, height = max(20, 16) = 20. Without an icon: width = 10 + 40 + 5 = 55, height = 16 +
        // 2 = 18.
        int width = HORIZ_INSET + HORIZ_INSET;
        int height = VERT_INSET + VERT_INSET;

        int extraMargin = 0;

        // With an icon, make room for it; without one, add an extra vertical
        // margin instead.

        if (getIcon() != null) {
            width += ICON_SIZE.width;
            height += ICON_SIZE.height;
        }
        else {
            extraMargin = 2;
        }

        // A null label, as in a separator, leaves only the insets and the icon.
        if (getLabel() != null) {
            FontMetrics fm =
                (getParent () != null) ? getParent().getFont().fontMetrics() :
                                         Font.defaultFont().fontMetrics();
            // The height becomes the larger of the icon height and the text height, each with its
            // insets.
            if (height < (VERT_INSET + VERT_INSET + fm.height())) {
                height = VERT_INSET + VERT_INSET + fm.height();
            }
            // The extra margin is added only when there is a label.
            height += extraMargin;
            width += fm.stringWidth(getLabel()) + HORIZ_INSET;
        }

        return new Size(width, height);
    }

    // ACCESSORS/MUTATORS ------------------------------------------------------

    public PopupMenu getParent () { return _parent; };

    public boolean isEnabled () { return _enabled; }
    public void setEnabled (boolean enabled) { _enabled = enabled; }

    public boolean isHighlighted () { return _highlighted; }
    protected void setHighlighted (boolean highlighted) {
        _highlighted = highlighted;
    }

    public Rect getBounds () { return _bounds; }
    protected void setBounds (int left, int top, int w, int h) {
        _bounds = new Rect (left, top, w, h);
    }

    public int getLabelOffset () { return _labelOffset; }
    protected void setLabelOffset (int labelOffset) {
        _labelOffset = labelOffset;
    }

    public String getLabel () { return _label; }
    public void setLabel (String newLabel) { _label = newLabel; }

    public DynamicBitmap getIcon () { return _icon; }
    public void setIcon (DynamicBitmap newIcon) { _icon = newIcon; }

    public String getCommand () { return _command; }
    public void setCommand (String newCommand) { _command = newCommand; }

    public Color getBackground () { return _background; }
    public void setBackground (Color background) {
    	_background = background;
    }
    public Color getForeground () { return _foreground; }
    public void setForeground (Color foreground) {
    	_foreground = foreground;
    }

    public void draw (Graphics g) {
        Rect bounds = getBounds();
        int x = bounds.x;
        int y = bounds.y;

        // First, do a background fill.

        Color background, foreground;

        // The two colours are chosen together, so highlighted text is always drawn on the
        // highlight background.
        if (isHighlighted()) {
            background = _highlightBackground;
            foreground = _highlightForeground;
        }
        else {
            background = _background;
            foreground = _foreground;
        }

        g.setColor (background);
        g.fillRect (bounds);

        // Next, draw the icon.

        if (getIcon() != null) {
            // The icon is scaled into the 16x16 box at the inset corner, and the enabled flag is
            // passed along.
            getIcon().drawScaled(g,
                                 x + HORIZ_INSET, y + VERT_INSET,
                                 ICON_SIZE.width, ICON_SIZE.height,
                                 isEnabled());
        }

        // Finally, draw the label.

        if (getLabel() != null) {
            // Only the width and height of this copy are used; the label's position comes from the
            // label offset.
            Rect labelRect = new Rect (getBounds());
            // The icon width is subtracted whether or not there is an icon. For example, bounds
            // 100 wide give 100 - 15 - 16 = 69.
            labelRect.width -= HORIZ_INSET + HORIZ_INSET + HORIZ_INSET + ICON_SIZE.width;
            labelRect.height -= VERT_INSET + VERT_INSET;

            g.setFont (getParent() != null ? getParent().getFont(): Font.defaultFont());

            // If necessary, etch the font.

            if (getParent() != null && getParent().getEtched()) {
                // The white copy is drawn one pixel down and right before the real string, so the
                // real string sits over it as an etched shadow.
                g.setColor (Color.white);
                g.drawStringInRect(getLabel(),
                                   x + getLabelOffset() + 1,
                                   y + VERT_INSET + 1,
                                   labelRect.width, labelRect.height,
                                   0);
            }

            // Now, draw the real string.

            if (isEnabled()) g.setColor (foreground);
            else g.setColor (Color.gray);

            g.drawStringInRect(getLabel(),
                               x + getLabelOffset(),
                               y + VERT_INSET,
                               labelRect.width, labelRect.height,
                               0);
        }
    }

    protected void drawBezel (Graphics g) {
        Border border = BezelBorder.groovedBezel();

        Rect rect = new Rect (getBounds());
        // Moving the top-left corner in by one pixel and shrinking the size by one keeps the
        // bottom-right edge in place.
        rect.x++;
        rect.y++;
        rect.width--;
        rect.height--;

        border.drawInRect (g, rect);
    }

    protected void mouseClick (MouseEvent event) {
        // The highlight is cleared before the command is sent. getCommand is used so that subclass
        // overrides decide what is sent.
        setHighlighted (false);

        if (_parent != null) {
            _parent.performCommand (getCommand(), this);
        }
    }

    protected void mouseTrack (MouseEvent event) {
        // The event coordinates are compared directly with the bounds, so both must be in the same
        // coordinate space.
        setHighlighted (isEnabled() && getBounds().contains (event.x, event.y));
    }

    protected void mouseExited (MouseEvent event) {
        setHighlighted (false);
    }

    // Utilities.
    public String toString () { return getCommand(); }

    public boolean isNamed (String str) {
        // This reads the fields rather than the getters, so subclass overrides of getCommand or
        // getLabel do not affect matching. The comparison is case-sensitive.
        if (!_command.equals (str) && !_label.equals(str)) {
            return false;
        }
        else {
            return true;
        }
    }

    public PopupMenuItem itemNamed(String name) {
        // A plain item has no children. PopupMenuSubmenuItem overrides this to search its submenu.
        return null;
    }
}
