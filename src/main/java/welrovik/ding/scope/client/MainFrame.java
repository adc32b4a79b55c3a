/*
 * Standalone entry point for the firewall test. main configures a ScopeClientMain for non-applet
 * use and parses its arguments by case-insensitive prefix. It may open a result file, then builds
 * a MainFrame. Outside batch mode the frame embeds the scope component and shows a window. In
 * every mode it then calls init and start. Closing the window destroys the scope and exits the VM.
 */
package welrovik.ding.scope.client;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

// ============================================================
//                            MainFrame

public class MainFrame extends Frame implements WindowListener {

  /**
   * Shared by main and the constructor. The constructor reads batchmode here rather than from its
   * scope argument, so main must assign this first.
   */
  private static ScopeClientMain _main;

  /** WindowListener call back */
  public void windowClosing( WindowEvent e ) {
    _main.destroy( );
    System.exit(0);
  }

  // The rest of the WindowEvent call-backs do nothing.

  public void windowOpened( WindowEvent e ) {
  }

  public void windowIconified( WindowEvent e ) {
  }

  public void windowDeiconified( WindowEvent e ) {
  }

  public void windowActivated( WindowEvent e ) {
  }

  public void windowDeactivated( WindowEvent e ) {
  }

  public void windowClosed( WindowEvent e ) {
  }

  // ================== main ======================================
  public static void main(String[] argv) {
    String resultFileName = null;

    _main = new ScopeClientMain();
    _main.runningAsApplet = false;
    _main.verbose = argv.length != 0;
    _main.SERVER = "firewall-probe.example";
    _main.verbose = false;

    for (int i = 0; i < argv.length; i++) {
      // A prefix match ignoring case: "--VERBOSE" and "--verbose=1" both turn on verbose.
      if (argv[i].regionMatches(true, 0, "--verbose", 0, "--verbose".length())) { 
	_main.verbose = true;
      }else if (argv[i].regionMatches(true, 0, "--server=", 0, "--server=".length())) {
	_main.SERVER = argv[i].substring("--server=".length());
      }else if (argv[i].regionMatches(true, 0, "--port=", 0, "--port=".length())) {
	// "--port=7000" sets both the far TCP and UDP ports to 7000.
	try { _main.FAR_TCP_PORT = _main.FAR_UDP_PORT = Integer.parseInt(argv[i].substring("--port=".length())); }
	catch (NumberFormatException e) { }	// a non-numeric port keeps the default
      }else if (argv[i].regionMatches(true, 0, "--resultfile=", 0, "--resultfile".length())) {
	// "--resultfile" is 12 characters, and the +1 skips the '='. Only those 12 characters are
	// compared, so "--resultfile=out.txt" gives "out.txt".
	resultFileName = argv[i].substring("--resultfile".length() + 1);
      }else if (argv[i].regionMatches(true, 0, "--batchmode", 0, "--batchmode".length())) {
	_main.batchmode = true;
      }
    }
    
    if (resultFileName != null) {
      java.io.File resultFile = new java.io.File(resultFileName);
      try {
	// If the file can't be opened, a message goes to stderr, resultStream is left unset and the
	// test still runs.
	_main.resultStream = new java.io.PrintStream(new java.io.FileOutputStream(resultFile));
      } catch (java.io.IOException ioe) {
	System.err.println("Couldn't open resultFile '" + resultFileName + "'");
      }
    }

    new MainFrame("Firewall Test", _main, 457, 345);
  }
  
  public MainFrame(String name, ScopeClientMain scope, int width, int height) {
    super(name);
    // In batch mode no window is shown and no listener is added, so windowClosing never runs.
    if(!_main.batchmode) {
      add("Center", scope);
      this.resize(width, height);
      this.show();
      this.setBackground(java.awt.Color.lightGray);
      this.addWindowListener(this);
    }
    // init must come before start. Both run on the caller's thread.
    scope.init();
    scope.start();
  }

}
