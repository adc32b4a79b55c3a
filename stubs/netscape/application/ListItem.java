// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * One row of a ListView: a title and an optional image, drawn by the list.
 * ListViews make new rows by cloning their prototype item.
 */
public class ListItem implements Cloneable {
    private ListView listView;
    private String title = "";
    private Font font;
    private Color textColor = Color.black;
    private Color selectedColor;
    private Image image;
    private Image selectedImage;
    private String command;
    private Object data;
    private boolean enabled = true;

    public ListItem() {
    }

    /* The owning list */

    void setListView(ListView list) { listView = list; }
    public ListView listView() { return listView; }

    /** Marks the owning list for redrawing after a change of look. */
    private void changed() {
        if (listView != null) listView.setDirty(true);
    }

    /* Properties */

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        changed();
    }
    public String title() { return title; }

    public void setFont(Font font) {
        this.font = font;
        changed();
    }
    /** The item's font, else the default font (never null). */
    public Font font() { return font != null ? font : Font.defaultFont(); }

    public void setTextColor(Color c) {
        textColor = c == null ? Color.black : c;
        changed();
    }
    public Color textColor() { return textColor; }

    public void setSelectedColor(Color c) {
        selectedColor = c;
        changed();
    }
    /** The highlight colour: the item's own, else its list's. */
    public Color selectedColor() {
        if (selectedColor != null) return selectedColor;
        return listView != null ? listView.selectedColor() : Color.gray;
    }

    public void setImage(Image image) {
        this.image = image;
        changed();
    }
    public Image image() { return image; }

    public void setSelectedImage(Image image) {
        selectedImage = image;
        changed();
    }
    public Image selectedImage() { return selectedImage; }

    public void setCommand(String command) { this.command = command; }
    public String command() { return command; }

    public void setData(Object data) { this.data = data; }
    public Object data() { return data; }

    public void setEnabled(boolean flag) {
        enabled = flag;
        changed();
    }
    public boolean isEnabled() { return enabled; }

    public boolean isSelected() {
        return listView != null && listView.selectedItem() == this;
    }

    /* Size */

    /** Height needed by the title and the image, with a pixel above and below. */
    public int minHeight() {
        int h = font().fontMetrics().stringHeight();
        if (image != null) h = Math.max(h, image.height());
        if (selectedImage != null) h = Math.max(h, selectedImage.height());
        return h + 2;
    }

    /** Width needed by the image and the title, with small margins. */
    public int minWidth() {
        int w = 4;
        Image img = image != null ? image : selectedImage;
        if (img != null) w += img.width() + 2;
        w += font().fontMetrics().stringWidth(title);
        return w;
    }

    /* Drawing */

    /** Draws the item in the rect, highlighted when it is its list's selection. */
    public void drawInRect(Graphics g, Rect rect) {
        drawInRect(g, rect, isSelected());
    }

    /** Draws the item: highlight, image at the left, then the title. */
    void drawInRect(Graphics g, Rect rect, boolean highlighted) {
        if (highlighted) {
            g.setColor(selectedColor());
            g.fillRect(rect);
        }
        int x = rect.x + 2;
        Image img = (highlighted && selectedImage != null) ? selectedImage : image;
        if (img != null) {
            img.drawAt(g, x, rect.y + (rect.height - img.height()) / 2);
            x += img.width() + 2;
        }
        if (title.length() > 0) {
            Rect tr = new Rect(x, rect.y, Math.max(0, rect.maxX() - x), rect.height);
            drawStringInRect(g, title, font(), tr, Graphics.LEFT_JUSTIFIED);
        }
    }

    /** Draws the title; gray when the item or its list is disabled. */
    protected void drawStringInRect(Graphics g, String text, Font font, Rect rect, int justification) {
        boolean on = enabled && (listView == null || listView.isEnabled());
        g.setFont(font);
        g.setColor(on ? textColor : Color.gray);
        g.drawStringInRect(text, rect, justification);
    }

    /** A copy that belongs to no list yet. */
    public Object clone() {
        try {
            ListItem copy = (ListItem) super.clone();
            copy.listView = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return getClass().getName() + "[" + title + "]";
    }
}
