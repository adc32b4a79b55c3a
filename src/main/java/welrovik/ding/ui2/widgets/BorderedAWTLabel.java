package welrovik.ding.ui2.widgets;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

class BorderedAWTLabel extends Canvas {
    // This is similar to Label, but has a single-line border drawn around it.

    public void setText(String text) {
        _text = (text == null) ? "" : text;
    }

    public String getText() {
        return _text;
    }

    // Set the size of the label to the preferred width and height,
    // given the size of the text.
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        // Text width plus GAP per side and one pixel for the border; 40-pixel text gives 47.
        int width = fm.stringWidth(getText()) + (GAP * 2) + 1;
        int height = fm.getHeight() + (GAP * 2);
        return new Dimension(width, height);
    }

    public void paint(Graphics g) {
        FontMetrics fm = getFontMetrics(getFont());
        int ht = fm.getHeight();

        // Draw the label's text near the upper-left.
        g.drawString(_text, GAP, ht);

        // Draw a rectangle around the edge.
        Dimension size = getSize();
        g.setColor(Color.black);
        // drawRect covers width+1 pixels, so subtracting one keeps the border inside the canvas.
        g.drawRect(0, 0, size.width - 1, size.height - 1);
    }

    /**
     * Shared by every label, not per instance.
     */
    public static int GAP = 3; // space between label's bounds and text

    private String _text = "";
}
