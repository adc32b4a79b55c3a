package welrovik.ding.ui2.widgets;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.ListItem;
import netscape.application.PopupItem;
import netscape.application.Rect;

/** Ding specific list item used in DingPopup. */

public class DingPopupItem extends PopupItem {
  protected void drawStringInRect(Graphics g, String text, Font font,
                                  Rect rect, int alignment) {
    Color color;

    if(listView().isEnabled() && isEnabled()) {
      color = Color.black;
    } else {
      color = Color.gray;
    }

    // Draw a highlight
    g.setFont(font);
    g.setColor(Color.white);
    rect.x += 1;
    rect.y += 1;
    g.drawStringInRect(text, rect, alignment);

    // draw the text in the correct color
    g.setColor(color);
    rect.x -= 1;
    rect.y -= 1;
    g.drawStringInRect(text, rect, alignment);
  }
}
// end of welrovik.ding.ui2.widgets.DingPopupItem
