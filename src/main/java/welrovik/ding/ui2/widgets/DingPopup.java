/*
 * A Popup that draws its entries with DingPopupItem, decorates itself with a knob bitmap, and
 * keeps its popup window on screen. It also shows an optional text tip through TextTip. Mouse
 * entry and movement start TextTip's timer with this popup as the target, and a "showTip" command
 * then displays the tip. Mouse presses and exits close the tip.
 */
package welrovik.ding.ui2.widgets;

import welrovik.util.ScreenUtils;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Popup;
import netscape.application.PopupItem;
import netscape.application.Rect;
import netscape.application.View;
import netscape.application.Window;

/** Implements a ding style popup. It uses knob bitmaps as its popup
  * decoration.
  */
public class DingPopup extends Popup {
  private String ENABLED_DECORATION_URL = "style/knob.gif";
  private String DISABLED_DECORATION_URL = "style/knob-clear.gif";
  private String _tip;

  public DingPopup(int x,
                   int y,
                   int width,
                   int height) {
    super(x, y, width, height);
    _initialize();
  }

  public DingPopup() {
    _initialize();
  }

  /**
   * The prototype item is tied to this popup before it is installed, and the list gets a light
   * gray background.
   */
  private void _initialize() {
    PopupItem prototypeItem = new DingPopupItem();
    prototypeItem.setPopup(this);
    popupList().setBackgroundColor(Color.lightGray);

    setPrototypeItem(prototypeItem);
    setPopupImage(Bitmap.bitmapNamed(ENABLED_DECORATION_URL));
  }

  public void showPopupWindow(MouseEvent event) {
    super.showPopupWindow(event);

    // shift the popup if it's offscreen
    Window popupWindow = popupWindow();
    Rect screenRect = ((View) rootView()).bounds();
    Rect popupRect = popupWindow.bounds();
    int deltaX = 0;
    int deltaY = 0;

    // If the left edge is past zero, e.g. x = -20, the window moves right by 20. If the left edge
    // is beyond the screen width, e.g. screen 800 wide, x 820 and width 100, then deltaX = 800 -
    // 100 - 820 = -120, which places its right edge at 800.
    if(popupRect.x < 0) {
      deltaX = -popupRect.x;
    } else if(popupRect.x > screenRect.width) {
      deltaX = screenRect.width - popupRect.width - popupRect.x;
    }

    if(popupRect.y < 0) {
      deltaY = -popupRect.y;
    } else if(popupRect.y > screenRect.height) {
      deltaY = screenRect.height - popupRect.height - popupRect.y;
    }

    if(deltaX != 0 || deltaY != 0) {
      popupWindow.moveBy(deltaX, deltaY);
    }
  }


  public String getTip() {
    return _tip;
  }

  public void setTip(String tip) {
    _tip = tip;
  }

  private void _showTip() {
    if(_tip == null || TextTip.isTipShowing()) {
      return;
    }
    // The tip is anchored at the popup's lower-left corner in absolute coordinates. If that
    // conversion throws a null pointer exception, the tip is closed instead of shown.
    Point mousePos = null;
    try {
      mousePos = ScreenUtils.convertToAbsolute(0,
                                               this.height(),
                                               this);
    } catch(java.lang.NullPointerException e) {
      mousePos = null;
    }
    if(mousePos != null) {
      TextTip.display(mousePos.x, mousePos.y, _tip);
    } else {
      _cancelTip();
    }
  }

  private void _cancelTip() {
    TextTip.close();
  }

  /** React to a textTip command. */
  public void performCommand(String command,
                             Object data) {
    // Only "showTip" is handled here; any other command goes on to Popup.
    if("showTip".equals(command)) {
      _showTip();
      return;
    } else {
      super.performCommand(command, data);
    }
  }
  public boolean mouseDown(MouseEvent event) {
    _cancelTip();
    return super.mouseDown(event);
  }
  public void mouseMoved(MouseEvent event) {
    TextTip.startTimerForTarget(this);
    super.mouseMoved(event);
  }

  public void mouseEntered(MouseEvent event) {
    TextTip.startTimerForTarget(this);
    super.mouseEntered(event);
  }

  public void mouseExited(MouseEvent event) {
    _cancelTip();
    super.mouseExited(event);
  }

  /**
   * The list is enabled along with the popup, and the knob bitmap switches to the clear one when
   * the popup is disabled.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    popupList().setEnabled(enabled);
    setPopupImage(Bitmap.bitmapNamed(enabled
                                     ? ENABLED_DECORATION_URL
                                     : DISABLED_DECORATION_URL));
  }
}
// end of welrovik.ding.ui2.widgets.DingPopup
