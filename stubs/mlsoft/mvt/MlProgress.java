// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.View;

/** A progress bar: the part value / completeValue is filled, with the percentage on it. */
public class MlProgress extends View {
    private int value;
    private int completeValue = 100;
    private Color barColor = new Color(0, 0, 160);
    private Font font = new Font("Helvetica", Font.PLAIN, 10);

    public MlProgress() {
        this(0, 0, 0, 0);
    }

    public MlProgress(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void setValue(int value) {
        this.value = value;
        setDirty(true);
    }

    public int value() {
        return value;
    }

    /** Resources: completeValue (the value that fills the bar) and value. */
    public void setValue(String name, int v) {
        if (name.equals("completeValue")) completeValue = v;
        else if (name.equals("value")) value = v;
        setDirty(true);
    }

    public int getIntValue(String name) {
        if (name.equals("completeValue")) return completeValue;
        if (name.equals("value")) return value;
        return 0;
    }

    /** Redraws the bar now. */
    public void updateDisplay() {
        draw();
    }

    public void drawView(Graphics g) {
        int w = width(), h = height();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        int fill = 0;
        if (completeValue > 0) {
            int v = Math.max(0, Math.min(value, completeValue));
            fill = (int) ((long) (w - 2) * v / completeValue);
        }
        g.setColor(barColor);
        g.fillRect(1, 1, fill, h - 2);
        g.setColor(Color.gray);
        g.drawRect(0, 0, w, h);
        if (completeValue > 0 && h >= 10) {
            int pct = (int) ((long) 100 * Math.max(0, Math.min(value, completeValue)) / completeValue);
            g.setFont(font);
            g.setColor(pct >= 50 ? Color.white : Color.black);
            g.drawStringInRect(pct + "%", 0, 0, w, h, Graphics.CENTERED);
        }
    }
}
