package welrovik.ding.ui2;

import netscape.application.Size;
import netscape.application.Target;
import netscape.application.Window;
import netscape.application.WindowOwner;

/**
 * An intermediate on the delegation/callback chain between the application and
 * a DingWindow.
 *
 * This owner's primary function is to propagate the pre/post-show messages on to
 * the DingWindow.
 *
 * This class also bears the burden of interpreting generic events destined for
 * the window (via performCommand) that are of known interest to the DingWindow).
 */
class DingWindowDelegatingOwner implements WindowOwner, Target {
  private WindowOwner _trueOwner;
  private DingWindow _window;

  DingWindowDelegatingOwner(DingWindow window) {
    _window = window;
  }

  public void setTrueOwner(WindowOwner owner) {
    _trueOwner = owner;
  }

  public WindowOwner getTrueOwner() {
    return _trueOwner;
  }

  /** WindowOwner methods */
  public boolean windowWillHide(Window w) {
    // Every window routed here must be a DingWindow, or the cast throws. The window's own veto is
    // asked first, and the true owner is consulted only if the window agrees.
    DingWindow ww = (DingWindow)w;
    return (ww.mayHide() && 
	    (_trueOwner == null || _trueOwner.windowWillHide(w)));
  }

  public void windowDidHide(Window w) {
    // The DingWindow's own hook runs before the true owner is told, as in the other notifications
    // below.
    if (w == _window) 
      _window.posthide();
    if (_trueOwner != null)
      _trueOwner.windowDidHide(w);
  }
  
  public boolean windowWillShow(Window w) {
    DingWindow ww = (DingWindow)w;
    boolean willShow = (ww.mayShow() && 
			(_trueOwner == null || _trueOwner.windowWillShow(w)));
    // preshow runs only once both the window and the true owner have agreed, so a vetoed show
    // never prepares the window.
    if ((w == _window) && willShow)
      _window.preshow();
    return willShow;
  }

  public void windowDidShow(Window w) {
    if (w == _window) 
      _window.postshow();
    if (_trueOwner != null)
      _trueOwner.windowDidShow(w);
  }

  public void windowDidBecomeMain(Window w) {
    if (w == _window)
      _window.becameMain();
    if (_trueOwner != null)
      _trueOwner.windowDidBecomeMain(w);
  }

  public void windowDidResignMain(Window w) {
    if (w == _window)
      _window.resignedMain();
    if (_trueOwner != null)
      _trueOwner.windowDidResignMain(w);
  }

  public void windowWillSizeBy(Window w, Size s) {
    if (w == _window)
      _window.willSizeBy(s);
    if (_trueOwner != null)
      _trueOwner.windowWillSizeBy(w, s);
  }

  public void performCommand(String cmd, Object anArg) {
    // Commands are matched by reference, so senders must pass the DingWindow constants themselves.
    if (DingWindow.CHECK_SIZE_CMD == cmd) {
      _window.checkSize();
    } else if (DingWindow.SHOW_CMD == cmd)
      _window.showSynchronously();
  }
}
