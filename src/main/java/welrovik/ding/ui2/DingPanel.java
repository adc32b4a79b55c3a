/*
 * Panel that stores its background color on the object and pushes it to the AWT component each
 * time the component is given a native peer through addNotify.
 */
package welrovik.ding.ui2;

import java.awt.Component;

import netscape.application.AWTCompatibility;
import netscape.application.Color;
import netscape.application.FoundationPanel;

public class DingPanel extends FoundationPanel {

    /**
         * The background color.
         */
    private Color _backgroundColor = Color.lightGray;

    public void addNotify() {
        super.addNotify();
        _showBackgroundColor();
    }

    public void setBackgroundColor(Color b) {
        // Only records the color; it reaches the screen at the next addNotify or explicit
        // _showBackgroundColor call.
        _backgroundColor = b;
    }

    // Do what super.setColor() should do.
    public void _showBackgroundColor() {
        java.awt.Color c =
        AWTCompatibility.awtColorForColor(_backgroundColor);
        if (((Component) this).isDisplayable()) {
            ((Component) this).setBackground(c);
        }
    }
}
