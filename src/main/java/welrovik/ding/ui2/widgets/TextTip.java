/*
 * Shows a one-line text tip in a small AWT window that all callers share and that is created on
 * first use. The display overloads fill in a default font and a platform-dependent colour, then
 * set the label, move the window, size it to the label and pull it back onscreen.
 * startTimerForTarget arms one reusable Timer that sends SHOW_CMD to the given target after
 * TIMEOUT, and close hides the window and stops that timer. All state is static, so a new tip
 * replaces the current one.
 */
package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

import netscape.application.AWTCompatibility;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.Timer;

public class TextTip extends Window {

    public static final int GAP = 3;
    public static final int TIMEOUT = 500;
    public static final String SHOW_CMD = "showTip";
    public static final Color TIP_COLOR = new Color(255, 255, 204);
    
    /**
     * An AWT Window needs a Frame owner, so one hidden Frame is created on first use and reused.
     */
    private static Frame _lastFrame = null;
    private static Frame _findFrame() {
        if (_lastFrame == null) {
            _lastFrame = new Frame();
        }
        return _lastFrame;
    }
    
    private BorderedAWTLabel _label;
    private Timer _timer;
    /**
     * Shared tip window that every static method acts on; _checkInstance creates it on first use.
     */
    private static TextTip _instance = null;
    
    private TextTip() {
        super(_findFrame());
        
        _label = new BorderedAWTLabel();
        add(_label);
    }
    
    public static void display(int x, int y, String txt) {
        display(x, y, txt, Font.defaultFont());
    }
    
    public static void display(int x, int y, String txt, Font f) { 
        // When the platform reports "Windows 95" the tip is plain yellow; on every other platform
        // it uses TIP_COLOR.
        if (welrovik.util.PlatformUtils.getPlatformName().equals("Windows 95")) {
            display(x, y, txt, f, Color.yellow);
        } else {
            display(x, y, txt, f, TIP_COLOR);
        }
    }
    
    public static void display(int x, int y, String txt, Color c) {
        display(x, y, txt, Font.defaultFont(),  c);
    }
    
    private static void _checkInstance() {
        if (_instance == null) { 
            _instance = new TextTip();
        }
    }
    
    public static void display(int x, int y, String txt, Font f, Color c) {
        _checkInstance();
        // Any pending show timer is stopped before the tip is changed.
        if (_instance._timer != null) {
            _instance._timer.stop();
        }
        _instance._label.setText(txt);
        // A null colour paints only the label light gray and leaves the window's background as it
        // was.
        if (c != null) {
            _instance.setBackground(AWTCompatibility.awtColorForColor(c));
            _instance._label.setBackground(AWTCompatibility.awtColorForColor(c));
        } else {
            _instance._label.setBackground(AWTCompatibility.awtColorForColor(Color.lightGray));
        }
        if (f != null) {
            _instance._label.setFont(AWTCompatibility.awtFontForFont(f));
        } else {
            _instance._label.setFont(AWTCompatibility.awtFontForFont(Font.defaultFont()));
        }
        _instance.setLocation(x, y);
        // Must follow setLocation, because _resize reads the window's current bounds when pulling
        // it onscreen.
        _instance._resize();
        _instance.setVisible(true);
    }
    
    public static void close() {
        if (_instance != null) {
            _instance.setVisible(false);
            if (_instance._timer != null) {
                _instance._timer.stop();
            }
        }
    }
    
    public static boolean isTipShowing() {
        if (_instance != null) {
            return _instance.isVisible();
        } else {
            return false;
        }
    }

    /**
     * Does nothing while a tip is visible; otherwise it reuses the single timer, points it at t if
     * needed, and restarts it so the delay counts from this call.
     */
    public static void startTimerForTarget(Target t) {
 
        // Hover tips are skipped when java.version starts with "10".
        if (System.getProperty("java.version").startsWith("10")) {
            return;
        }
        
        // Never restart timer if we are showing.
        if (isTipShowing()) {
            return;
        }
        _checkInstance();
        if (_instance._timer == null) {
            _instance._timer = new Timer(t, SHOW_CMD, TIMEOUT);
        } else if (t != _instance._timer.target()) {
            _instance._timer.setTarget(t);
        }
        // Stopping a running timer before start makes repeated hovers restart the countdown
        // instead of keeping the earlier one.
        if (_instance._timer.isRunning()) {
            _instance._timer.stop();
        }
        _instance._timer.start();
    }
    
    public static Target getTarget() {
        if (_instance != null && _instance._timer != null) {
            return _instance._timer.target();
        }
        return null;
    }
    
    /**
     * Sizes the window and the label to the label's preferred size, then moves the window to the
     * position ScreenUtils.adjustOnscreen returns; a null result leaves the window where it is.
     */
    private void _resize() {

        Dimension d = _label.getPreferredSize();

        setSize(d.width, d.height);
        // On Solaris the label sits one pixel up and to the left inside the window.
        if (PlatformUtils.getPlatformName().equals("Solaris")) {
            _label.setLocation(-1,-1);
        } else {
            _label.setLocation(0, 0);
        }
        _label.setSize(d.width, d.height);

        // The window's AWT bounds are copied into a netscape Rect for ScreenUtils.
        Rect r = ScreenUtils.adjustOnscreen(new Rect(this.bounds().x, this.bounds().y,
                                                     this.bounds().width, this.bounds().height));
        if (r != null) {
            setLocation(r.x, r.y);
        }
    }
}
