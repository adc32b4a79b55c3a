// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

import java.util.Vector;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.View;

/**
 * A row of tabs over a page area. add(title, view) adds a tab whose view fills
 * the page area; clicking a tab shows its view (only the current one is a subview).
 */
public class MlTabView extends View {
    private Vector titles = new Vector();
    private Vector views = new Vector();
    private int current = -1;
    private int marginWidth = 2;
    private Font font = Font.defaultFont();

    public MlTabView() {
        this(0, 0, 0, 0);
    }

    public MlTabView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /** Resources: marginWidth (space around the pages), activeTab (the tab shown). */
    public void setValue(String name, int value) {
        if (name.equals("marginWidth")) {
            marginWidth = Math.max(0, value);
            layoutSubviews();
        } else if (name.equals("activeTab")) {
            selectTab(value);
        }
        setDirty(true);
    }

    public void add(String title, View view) {
        titles.addElement(title == null ? "" : title);
        views.addElement(view);
        view.setHorizResizeInstruction(WIDTH_CAN_CHANGE);
        view.setVertResizeInstruction(HEIGHT_CAN_CHANGE);
        if (current < 0) selectTab(0);
        setDirty(true);
    }

    /** Shows the page of tab i. */
    public void selectTab(int i) {
        if (i < 0 || i >= views.size() || i == current) return;
        if (current >= 0) ((View) views.elementAt(current)).removeFromSuperview();
        current = i;
        View page = (View) views.elementAt(i);
        page.setBounds(pageRect());
        addSubview(page);
        setDirty(true);
    }

    public int selectedTab() {
        return current;
    }

    private int tabHeight() {
        return font.fontMetrics().height() + 8;
    }

    /** The area for the pages, inside the frame under the tabs. */
    private Rect pageRect() {
        int m = marginWidth + 2;
        int top = tabHeight() + m;
        return new Rect(m, top, Math.max(0, width() - 2 * m), Math.max(0, height() - top - m));
    }

    public void layoutSubviews() {
        if (current >= 0) ((View) views.elementAt(current)).setBounds(pageRect());
    }

    /** The rect of tab i in the tab row. */
    private Rect tabRect(int i) {
        FontMetrics fm = font.fontMetrics();
        int x = 2;
        for (int t = 0; t < i; t++) x += fm.stringWidth((String) titles.elementAt(t)) + 16;
        return new Rect(x, 0, fm.stringWidth((String) titles.elementAt(i)) + 16, tabHeight());
    }

    public void drawView(Graphics g) {
        int th = tabHeight();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, width(), height());

        // The page frame: raised, open under the current tab
        g.setColor(Color.white);
        g.drawLine(0, th - 1, width() - 1, th - 1);
        g.drawLine(0, th - 1, 0, height() - 1);
        g.setColor(Color.gray);
        g.drawLine(width() - 1, th - 1, width() - 1, height() - 1);
        g.drawLine(0, height() - 1, width() - 1, height() - 1);

        g.setFont(font);
        for (int i = 0; i < titles.size(); i++) {
            Rect r = tabRect(i);
            int y = i == current ? 0 : 2;
            g.setColor(Color.lightGray);
            g.fillRect(r.x, y, r.width, th - y);
            g.setColor(Color.white);
            g.drawLine(r.x, y + 2, r.x, th - 1);
            g.drawLine(r.x + 2, y, r.maxX() - 3, y);
            g.drawLine(r.x, y + 2, r.x + 2, y);
            g.setColor(Color.gray);
            g.drawLine(r.maxX() - 1, y + 2, r.maxX() - 1, th - 2);
            g.drawLine(r.maxX() - 3, y, r.maxX() - 1, y + 2);
            if (i == current) {
                g.setColor(Color.lightGray);
                g.drawLine(r.x + 1, th - 1, r.maxX() - 2, th - 1);
            }
            g.setColor(Color.black);
            g.drawStringInRect((String) titles.elementAt(i), r.x, y, r.width, th - y, Graphics.CENTERED);
        }
    }

    public boolean mouseDown(MouseEvent e) {
        for (int i = 0; i < titles.size(); i++) {
            if (tabRect(i).contains(e.x, e.y)) {
                selectTab(i);
                return true;
            }
        }
        return false;
    }
}
