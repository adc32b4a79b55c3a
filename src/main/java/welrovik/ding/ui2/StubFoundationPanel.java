/*
 * Hosts a root view in a FoundationPanel sized from a FramelessExternalWindow, and forwards
 * resizes and graphics requests to that window.
 */
package welrovik.ding.ui2;

import java.awt.Graphics;

import netscape.application.FoundationPanel;
import netscape.application.RootView;

public class StubFoundationPanel extends FoundationPanel
{
  FramelessExternalWindow _window;
  public StubFoundationPanel(FramelessExternalWindow window)
  {
    super(window.getBoundsRect().width,window.getBoundsRect().height);
    _window = window;
    resize(window.getBoundsRect().width,window.getBoundsRect().height);
  }

  public RootView getRootView()
  {
    return(rootView());
  }

  public void resize(int width, int height)
  {
    // _window is null for calls made before the constructor assigns it; the constructor then
    // resizes again.
    if(_window != null)
      _window.resize(width,height);
  }

  public Graphics getGraphics()
  {
    return(_window.getGraphics());
  }
}
