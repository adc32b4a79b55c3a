package welrovik.ding.scope.client;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class ScopeClientMain extends Applet implements Runnable, ImageObserver {
 //* Class Constants
  private static final String VERSION = "1.0";
  public static int MAX_GRATIS_UDP_TEST_ITERATIONS = 5;
  public static int MAX_TCP_BACKCALL_TEST_ITERATIONS = 5;
 //* Geometry
  public static int HEADER_Y = 50;
  private static final int FOOTER_Y = 40;
  private static final int BAY_X_INSET = 10;
  private static final int BAY_Y_INSET = 1;
  private static final int BAY_HIGH = 40;
  private static final int BAY_WIDE = 450;
  private static final int BAY_COUNT = 7;
  private static final int PIX_MAX_X = 449;
  private static       int PIX_MAX_Y;
  private static final int BAY_TEXT_X_INDENT = 30;
  private static final int BAY_TEXT_Y_INDENT = 28;
  private static Font textFont = null;
  private static FontMetrics textFontMetrics = null;
  private static int textFontHeight;
  private static final int BUTTON_HEIGHT = 15;
  private static final int BUTTON_WIDTH  = 70;
  private static final int BUTTON_MIN_X  = 189;
  private static final int BUTTON_MAX_X  = 259;
  /**
   * These two start from PIX_MAX_Y while it is still 0; init() recomputes them once PIX_MAX_Y is
   * set.
   */
  private static int BUTTON_MAX_Y  = PIX_MAX_Y - 11;
  private static int BUTTON_MIN_Y  = BUTTON_MAX_Y - BUTTON_HEIGHT;
  private static final String BUTTON_TEXT = "Run Tests";
  private static Font buttonFont = null;
 //* Far server constants
  public static int FAR_TCP_PORT = 2222;
  public static int FAR_UDP_PORT = 2222;
  public static final int UDP_PACKETS_PER_TRIAL = 10;
 //* Highlighted Applet Parameters...
  public static String SERVER;
  public static boolean verbose = true;
  public static boolean batchmode = false;
  public static String resultFile = null;
  public static PrintStream resultStream = null;
 //* Internal constants
  // Image Files
  private static String BEEP       = "/sounds/beep.au";
  private static String LOGO       = "/welrovik/ding/scope/images/logo.gif";
  private static final int    LOGO_X      = 409;
  private static final int    LOGO_Y      = 8;
  private static String LEFT_CAP       = "/welrovik/ding/scope/images/buttonCap-l.gif";
  private static String RIGHT_CAP      = "/welrovik/ding/scope/images/buttonCap-r.gif";
  private static String LEFT_CAP_ON    = "/welrovik/ding/scope/images/buttonCap-cl.gif";
  private static String RIGHT_CAP_ON   = "/welrovik/ding/scope/images/buttonCap-cr.gif";
  private static String TEST_PASSED    = "/welrovik/ding/scope/images/user.gif";
  private static String TEST_FAILED    = "/welrovik/ding/scope/images/user-delete.gif";
  // Applet Title
  private static final String TITLE = "Firewall Test";
  private static final int    TITLE_X = 10;
  private static final int    TITLE_Y = 31;
  private static Font titleFont = null;
 //* Internal options and modes
  // Applet extensions
  public static boolean runningAsApplet = true;
  public static boolean failedToOpenTcpListener = false;
  public static boolean runningAsSubapplication = false;
 //* Bay Contents
  private String[] baySymptom = new String[BAY_COUNT];
  private String[] bayProblem = new String[BAY_COUNT];
  private String[] bayText = new String[BAY_COUNT];
  public  String[] newText = new String[BAY_COUNT];
  private String[] bayTitle = new String[BAY_COUNT];
  private String[] bayThread = new String[BAY_COUNT];
  private int[]    bayX = new int[BAY_COUNT];
  private int[]    bayY = new int[BAY_COUNT];
  private int[]    bayHeight = new int[BAY_COUNT];
  private int[]    bayWidth = new int[BAY_COUNT];
  public  boolean[] bayPassed = new boolean[BAY_COUNT];
 //* Bays
  public static final int UDP_SENDER_BAY      = 0;
  public static final int UDP_READER_BAY      = 1;
  public static final int LISTENER_BAY        = 2;
  public static final int TCP_READ_BAY        = 3;
  public static final int TCP_SEND_BAY        = 4;
  public static final int CONTROL_BAY         = 5;
  public static final int SESSION_BAY         = 6;
 //* Colors
  private static final Color darkBlue = new Color(0,0,128);
 //* Control variables
  private boolean forceFailure = false;
  public GratisUdp gratisUdp;
  private Thread testRun;
  public TestRun tester;
  public TcpListener listener;
  private UdpSender udpSender;
  private UdpReader udpReader;
  public  TcpReader tcpReader;
  public  DatagramSocket udpSocket;
  private Socket outSocket;
  public  Socket tcpSocket;
  public  ServerSocket earSocket;
  public  AudioClip beep;
  // Image files
  private Image logoGif;
  private Image leftCapGif;
  private Image rightCapGif;
  private Image leftCapOnGif;
  private Image rightCapOnGif;
  private Image testPassedGif;
  private Image testFailedGif;
 //* User Data
  public  int listenPort = 2222;  // Default is same as far port
  public  String ownAddress;
  public  String udpReportedAddress;
  public  int udpReportedPort;
  public  int udpReportedCount;
  public  int udpPacketsSent;
  public  int udpPacketsRead;
  public  int unsolicitedUdpPacketsRead;
  public  String tcpReportedAddress;
  public  int tcpReportedPort;
  public  int tcpReportedCount;
  public  boolean openedTcpListener;
  public  boolean gotTcpConnect;
  public  boolean gotTcpLine;
 //* Booleans for user interface control
  public boolean buttonIsDepressed = false;
  public boolean haveDrawnButtonDepressed = false;
  public boolean haveDrawnTestPassedGif = false;
  public boolean haveDrawnTestFailedGif = false;
  public boolean testsComplete; // Has full pass through client completed?
  public boolean runningTests;  // Are tests running?
  /**
  * log a string message.
  *
  * Logging is globally switched on or off by verbose.
  * The message is sent to System.out.
  */
  public void log(String s) {
    if (verbose) {
      System.out.println(s);
    }
  }
  /**
  * Try to turn a url into an image.
  *
  * @param aURL a URL
  * @return null or an image.
  */
  private Image getGif(String aURL) {
    URL aURLObj;
    try { aURLObj = new URL(aURL);
    } catch (MalformedURLException e) {
        // A malformed URL gives null, and that image is then never drawn.
        return null;
    }
    return this.getImage(aURLObj);
  }
  /** 
  * Update an image.
  *
  * @param image an image
  * @param infoflags image information flags
  * @param x image's x position
  * @param y image's y position
  * @param width image width
  * @param height image height
  */
  public boolean imageUpdate(
    Image image, 
    int infoflags, 
    int x, 
    int y, 
    int width, 
    int height
  ) {
    // Returning false ends further updates for this image; an error stops them at once.
    if ((infoflags & ERROR) != 0) return false;
    // ALLBITS means the image has fully loaded. The logo and the two normal button caps are drawn
    // then, and no more updates are asked for them.
    if ((infoflags & ALLBITS) != 0) {
        if (image == logoGif) {
          paintLogo(getGraphics());
            return false;
        }
        if (image == leftCapGif) {
          getGraphics().drawImage(leftCapGif,180,BUTTON_MIN_Y,this);
            return false;
        }
        if (image == rightCapGif) {
          getGraphics().drawImage(rightCapGif,BUTTON_MAX_X,BUTTON_MIN_Y,this);
            return false;
        }
    }
    // Keeps updates coming for images still loading and for the other images.
    return true;
  }
  /**
   * Paint the logo image.
   */
  private void paintLogo(
    Graphics g
  ) {
    // Each result icon is drawn once, on the first call, at the logo spot with this as observer,
    // and the logo is drawn over it. The icon loads before paintBay() needs it.
    if (testPassedGif != null && !haveDrawnTestPassedGif){
      if (runningAsApplet) {
        g.drawImage(testPassedGif,LOGO_X,LOGO_Y,this);
      }
      haveDrawnTestPassedGif = true;
    }
    if (testFailedGif != null && !haveDrawnTestFailedGif){
      if (runningAsApplet) {
        g.drawImage(testFailedGif,LOGO_X,LOGO_Y,this);
      }
      haveDrawnTestFailedGif = true;
    }
    if (logoGif != null) {
      if (runningAsApplet) {
        g.drawImage(logoGif,LOGO_X,LOGO_Y,this);
      }
    }
  }
  /**
  * Update the text in a bay.
  */
  private String updateBayText(String s, int i) {
    bayText[i] = s;
    if (!batchmode) {
      if (runningAsApplet) {
        Graphics g = getGraphics();
        // Clear the bay text
        clearBay(g, i);
        // Write the new text
        drawBayText(g,i);
        g.dispose();
      } else {
        // Repaints only the inside of the bay, 1 pixel in from each edge. For bay 0 with HEADER_Y
        // 0 that is repaint(11, 2, 429, 37); paint() widens the clip back by 1 to match the bay.
        repaint(bayX[i] + 1, bayY[i] + 1, bayWidth[i] - 2, bayHeight[i] - 2);
      }
    }
    // Always null; run() stores this into newText[i] to mark the text as shown.
    return null;
  }
  /**
  * Clear a bay.
  *
  * @param g a graphics handle
  * @param i the number of the bay to clear
  */
  private void clearBay(Graphics g, int i) {
    int bj = i + 1;
    int u1 = BAY_HIGH * i     + BAY_Y_INSET + HEADER_Y;
    int u2 = BAY_HIGH * bj - BAY_Y_INSET    + HEADER_Y;
    int x1 = BAY_X_INSET;
    int x2 = BAY_WIDE - BAY_X_INSET;
    g.setColor(Color.lightGray);
    // Fills inside the bezel. For bay 0 of an applet the fill spans y 52 to 87 and x 11 to 438.
    g.fillRect(x1 + 1, u1 + 1, x2 - x1 - 2, u2 - u1 - 2);
  }
  /** 
  * Draw the bay text.
  *
  * @param g a graphics handle
  * @param i the number of the bay
  */
  private void drawBayText(Graphics g, int i) {
    final int y = bayY[i];
    final int x = bayX[i];
    if (textFont == null) {
      textFont = new Font("Helvetica", Font.PLAIN, 10);
      textFontMetrics = getFontMetrics(textFont);
      textFontHeight = textFontMetrics.getHeight();
      try {
        // Runs only on the first call, which holds the calling thread for 300 ms.
        Thread.currentThread().sleep(300);
      } catch (InterruptedException e) { }
    }
    g.setFont(textFont);
    String s = (runningTests) ? bayThread[i] : bayTitle[i];
    // Centred across the full BAY_WIDE of 450, not within the bay's own x range.
    int xTitle = (BAY_WIDE - textFontMetrics.stringWidth(s)) / 2;
    int yTitle = y + 13;
    // White at the given point and black one pixel up and left gives a shadowed title.
    g.setColor(Color.white);
    g.drawString(s, xTitle, yTitle);
    g.setColor(Color.black);
    g.drawString(s, xTitle - 1, yTitle - 1);
    // Problem
    if (testsComplete && !bayPassed[i]) {
      // The problem line goes 10 pixels below the result text line.
      g.setColor(Color.black);
      g.drawString(bayProblem[i], x+BAY_TEXT_X_INDENT, y+ 30 +
          textFontHeight/3);
    }
    // Text
    g.setColor(Color.black);
    if (bayText[i] != null) {
      g.drawString(bayText[i], x+BAY_TEXT_X_INDENT,
          y+20 + textFontHeight/3);
    }
  }
  /**
  * Reset the bays and global state data.
  */
  private void reset() {
    // Reset global data
    ownAddress = null;
    udpReportedAddress = null;
    udpReportedPort = -1;
    udpReportedCount = 0;
    udpPacketsSent = 0;
    udpPacketsRead = 0;
    unsolicitedUdpPacketsRead = 0;
    tcpReportedAddress = null;
    tcpReportedPort = -1;
    tcpReportedCount = 0;
    openedTcpListener = false;
    gotTcpConnect = false;
    gotTcpLine = false;
    testsComplete = false;
    runningTests = false;
    failedToOpenTcpListener = false;
    // Reset test summary text
    baySymptom[UDP_SENDER_BAY]= "Won't be able to send messages or register.";
    // Slots here line up with bayTitle in init() and with evaluateTests(): slot n holds the text
    // for testn, whatever the bay constant names say.
    baySymptom[UDP_READER_BAY]= 
      "Expect problems with WhoDP referrals.";
    baySymptom[LISTENER_BAY]  = 
      "Won't be able to log in or sense other users.";
    baySymptom[TCP_READ_BAY]   = 
      "Won't be able to log in or sense other users.";
    baySymptom[TCP_SEND_BAY]   = 
      "Expect problems with WhoDP referrals.";
    baySymptom[CONTROL_BAY]   = 
      "Won't be able to recieve messages or chats.";
    baySymptom[SESSION_BAY]   = "May have erratic problems with new contacts.";
    // Reset test reason text
    bayProblem[UDP_SENDER_BAY]= 
      "Firewall stops outbound TCP connections.";
    bayProblem[UDP_READER_BAY]= 
      "Firewall translates IP addresses on TCP connections.";
    bayProblem[LISTENER_BAY]  = 
      "Firewall stops outbound UDP packets.";
    bayProblem[TCP_READ_BAY]   = 
      "Firewall stops inbound UDP packets.";
    bayProblem[TCP_SEND_BAY]   = 
      "Firewall translates IP addresses on UPD packets.";
    bayProblem[CONTROL_BAY]   = 
      "Firewall stops inbound TCP connections.";
    bayProblem[SESSION_BAY]   = 
      "Firewall stops unsolicited UDP packets.";
    // Don't stomp in batch mode
    if (!batchmode) {
     // Reset bay state
      for (int i = BAY_COUNT; i-- > 0;) {
        // Counts down from BAY_COUNT - 1 to 0. Each bay is cleared on screen unless in batch mode.
        bayText[i] = "";
        newText[i] = null;
        updateBayText("",i);
      }
    }
  }
  /**
  * Parse an address string into an address.
  *
  * parse an IN_ADDRESS from a string, that looks like, e.g.:
  * <TT> 127.0.0.1 @ 1234 # 5 </TT>
  * 127.0.0.1 is the INET4 address.
  * 1234 is the port.
  * 5 is the packet count.
  *
  * @param s an address string
  * @return the Inet address
  */
  protected static String parseAddress(String s) {
    // Everything before the first '@' is the address. A string without '@' throws
    // StringIndexOutOfBoundsException.
    return(s.substring(0, s.indexOf("@")));
  }
  /**
  * parse the port from an in_address string, see parseAddress()
  *
  * @param s an address string
  * @return the port number
  */
  protected static int parsePort(String s) {
    return(Integer.parseInt(s.substring(s.indexOf("@") + 1, s.indexOf("#"))));
  }
  /**
  * parse the count from an in_address string, see parseAddress()
  *
  * @param s an address string
  * @return the packet count
  */
  protected static int parseCount(String s) {
    return(Integer.parseInt(s.substring(s.indexOf("#") + 1, s.indexOf("<"))));
  }
  /**
  * Clean up threads and sockets.
  * <UL>
  * <LI>get rid of threads
  * <LI>get rid of sockets
  * </UL>
  */
  private void cleanup() {
    // Threads are stopped before the sockets are closed; udpSender and udpReader are given
    // udpSocket when they are built.
    if (testRun != null) {
        testRun.stop();
        testRun = null;
    }
    if (tester != null) {
        tester.stop();
        tester = null;
    }
    if (gratisUdp != null) {
        gratisUdp.stop();
        gratisUdp = null;
    }
    if (listener != null) {
        listener.stop();
        listener = null;
    }
    if (udpSender != null) {
        udpSender.stop();
        udpSender = null;
    }
    if (udpReader != null) {
        udpReader.stop();
        udpReader = null;
    }
    if (tcpReader != null) {
        tcpReader.stop();
        tcpReader = null;
    }
    if (udpSocket != null) {
        udpSocket.close();
        udpSocket = null;
    }
    try {
        if (tcpSocket != null) {
            tcpSocket.close();
            tcpSocket = null;
        }
    } catch (IOException e) { }
    try {
        if (outSocket != null) {
            outSocket.close();
            outSocket = null;
        }
    } catch (IOException e) { }
    try {
        if (earSocket == null) {
            return;
        }
        earSocket.close();
        earSocket = null;
    } catch (IOException e) { }
  }
  /** 
  * (Re-)Draw title for panel.
  *
  * @param g a graphics handle.
  */
  private void drawPanelTitle(Graphics g) {
    // Only apply to Applets:
    if (runningAsApplet) {
      // The caller's font and colour are put back at the end.
      Font gFont = g.getFont();
      Color gColor = g.getColor();
      // Initialization
      if (titleFont == null) {
          titleFont =
              new Font("Helvetica", Font.BOLD, 24);
      }
      // Fill the header with dark blue
      g.setColor(darkBlue);
      // With HEADER_Y 50 the fill covers x 2 to 446 and y 2 to 46, inside the two-pixel outline.
      g.fillRect(1 + 1, 1 + 1, PIX_MAX_X - 4, HEADER_Y - 5);
      // Put up the title text
      g.setFont(titleFont);
      g.setColor(Color.white);
      g.drawString(TITLE, TITLE_X, TITLE_Y);
      // Put up the logo gif
      paintLogo(g);
      // Cleanups
      g.setFont(gFont);
      g.setColor(gColor);
    }
  }
  /** 
  * Draw a beveled rectangle
  *
  * @param g a graphics handle
  * @param x1 the left x coordinate of the rectangle
  * @param y1 the top y coordinate of the rectangle
  * @param x2 the right x coordinate of the rectangle
  * @param y2 the bottom y coordinate of the rectangle
  * @param outOrIn 
  *  true draws the upper left edges gray and the lower right edges white,
  *  false the other way round
  */
  private void drawBezel(final Graphics g, 
                          final int x1, final int y1, final int x2, final int y2, 
                          boolean outOrIn) 
  {
    final Color UPLEFT_COLOR   = (outOrIn) ? Color.gray : Color.white;
    final Color LOWRIGHT_COLOR = (outOrIn) ? Color.white : Color.gray;
    g.setColor(UPLEFT_COLOR);
    g.drawLine(x1, y1, x2, y1);
    g.setColor(UPLEFT_COLOR);
    g.drawLine(x1, y1, x1, y2);
    g.setColor(LOWRIGHT_COLOR);
    g.drawLine(x2, y2, x2, y1);
    g.setColor(LOWRIGHT_COLOR);
    g.drawLine(x2, y2, x1, y2);
  }
  /**
  * Paint a bay on the canvas
  *
  * @param g a graphics handle
  * @param i the number of the bay to paint.
  */
  private void paintBay(Graphics g, int i) {
    int y1 = bayY[i];
    int y2 = bayY[i] + bayHeight[i] - 1;
    int x1 = bayX[i];
    int x2 = bayX[i] + bayWidth[i] - 1;
    drawBezel(g, x1, y1, x2, y2, true);
    // Display the sensor title, thread, or test result text.
    drawBayText(g, i);
    // Display pass or fail icon
    if (testsComplete && runningAsApplet) {
      Image img = (bayPassed[i]) ? testPassedGif : testFailedGif;
      // Takes 8 off the middle row, which centres an icon 16 pixels tall.
      g.drawImage(img, x1 + 5, (y1 + y2) / 2 - 8, this);
    }
  }
  /**
  * Paint the Run Tests button border
  */
  private void paintButtonBezel(Graphics g, boolean buttonIsDepressed) {
   // Paint the top lines
    g.setColor(Color.white);
    g.drawLine(189, BUTTON_MIN_Y, 259, BUTTON_MIN_Y);
    g.setColor(Color.gray);
    g.drawLine(189, BUTTON_MAX_Y, 259, BUTTON_MAX_Y);
   // Paint the end caps
    if (buttonIsDepressed || !haveDrawnButtonDepressed) {
      // The pressed caps are drawn on the first call even when the button is not pressed. The
      // normal caps below then cover them.
      if (runningAsApplet) {
        g.drawImage(leftCapOnGif,180,BUTTON_MIN_Y,this);
      }
      if (runningAsApplet) {
        g.drawImage(rightCapOnGif,BUTTON_MAX_X,BUTTON_MIN_Y,this);
      }
      haveDrawnButtonDepressed = true;
    }
    // Draws the normal caps at the same spots, over any pressed caps.
    if (!buttonIsDepressed) {
      if (runningAsApplet) {
        g.drawImage(leftCapGif,180,BUTTON_MIN_Y,this);
      }
      if (runningAsApplet) {
        g.drawImage(rightCapGif,BUTTON_MAX_X,BUTTON_MIN_Y,this);
      }
    }
   // Paint the strap
    int midy = (BUTTON_MIN_Y + BUTTON_MAX_Y) / 2;
    // Runs from x 269 to 447 along the button's middle row; for an applet that is (343 + 358) / 2
    // = 350.
    g.setColor(Color.white);
    g.drawLine(BUTTON_MAX_X + 10, midy, PIX_MAX_X - 2, midy);
    g.setColor(Color.gray);
    g.drawLine(BUTTON_MAX_X + 10, midy+1, PIX_MAX_X - 2, midy+1);
  }
  /**
  * Paint the Run Tests button text.
  */
  private void paintButtonText(Graphics g) {
    int x1 = BUTTON_MIN_X+8;
    int y1 = BUTTON_MAX_Y-2;
    if (buttonFont == null) {
        buttonFont = new Font("Helvetica", Font.PLAIN, 12);
    }
    g.setFont(buttonFont);
    g.setColor(Color.white);
    g.drawString(BUTTON_TEXT, x1, y1);
    g.setColor(Color.black);
    g.drawString(BUTTON_TEXT, x1 - 1, y1 - 1);
  }
  /**
  * Paint the Run Tests button.
  */
  private void paintButton(Graphics g) {
    paintButtonBezel(g,false);
    paintButtonText(g);
  }
  /** 
  * Clear the tester panel.
  *
  * @param g a graphics handle
  */
  private void clearPanel(Graphics g) {
    final int x1 = 0;
    final int y1 = 0;
    final int x2 = PIX_MAX_X;
    final int y2 = PIX_MAX_Y;
    g.setColor(Color.lightGray);
    g.fillRect(x1, y1, x2 - x1, y2 - y1);
  }
  private void paintPanelOutline(Graphics g){
    if (runningAsApplet) {
      // Outside bevel
      int x1 = 0;
      int y1 = 0;
      int x2 = PIX_MAX_X;
      int y2 = PIX_MAX_Y;
      int x1j = x1 + 1;
      int y1j = y1 + 1;
      int x2j = x2 - 1;
      int y2j = y2 - 1;
      // Two-pixel raised border: white top and left, dark gray bottom and right.
      g.setColor(Color.white);
      g.drawLine(x1, y1, x2, y1);
      g.setColor(Color.white);
      g.drawLine(x1, y1, x1, y2);
      g.setColor(Color.white);
      g.drawLine(x1j, y1j, x2j, y1j);
      g.setColor(Color.white);
      g.drawLine(x1j, y1j, x1j, y2j);
      g.setColor(Color.darkGray);
      g.drawLine(x2, y2, x2, y1);
      g.setColor(Color.darkGray);
      g.drawLine(x2, y2, x1, y2);
      g.setColor(Color.darkGray);
      g.drawLine(x2j, y2j, x2j, y1j);
      g.setColor(Color.darkGray);
      g.drawLine(x2j, y2j, x1j, y2j);
    }
  }
  /**
  *  Event handler for updating window display.
  */
  public void paint(Graphics g) {
  // Don't draw anything in batch mode.
    if (batchmode) { return; }
  // Partial update for appletviewer:
    if (!runningAsApplet) { // update bounding box on appletviewer
    // Unclip (borders are drawn at next smallest clip)
      Rectangle r = g.getClipBounds();
      // Widening the clip by 1 on each side gives back the bay rectangle asked for in
      // updateBayText(). A merged or other clip matches no bay and falls through to a full
      // repaint.
      int x = r.x - 1;
      int y = r.y - 1;
      int h = r.height + 2;
      int w = r.width + 2;
      for (int i = BAY_COUNT; i-- > 0; ) {
        if (
          bayX[i] == x
        && bayY[i] == y
        && bayHeight[i] == h
        && bayWidth[i] == w
        ) {
          drawBayText(g,i);
          return;
        }
      }
    }
  // Full update for Web Browsers or Unmatched Bay Coordinates:
    clearPanel(g);
    // Order matters: the panel is cleared first, then the button, outline, title and bays are
    // drawn over it.
    paintButton(g);
    paintPanelOutline(g);
    drawPanelTitle(g);
    for (int i = BAY_COUNT; i-- > 0; ) {
      paintBay(g,i);
    }
  }
  private String testSummary() {
    // && stops at the first failing test. The later tests do not run here, so their bayProblem and
    // baySymptom changes are skipped.
    final boolean squeaky =
            test0TcpOut()
        &&  test1TcpAddressXlation()
        &&  test2UdpSend()
        &&  test3UdpRead()
        &&  test4UdpAddressXlation()
        &&  test5TcpAccept()
        &&  test6UnsolicitedUdpRead()
        ;
    if (squeaky) {
      return "Ding! SHOULD work on your network configuration.";
    }
    return "Ding! will NOT work on your network configuration.";
  }
  private boolean test0TcpOut(){
    log("test0TcpOut tcpReportedAddress = "+tcpReportedAddress);
    log("test0TcpOut forceFailure = "+forceFailure);
    if (  tcpReportedAddress != null && !forceFailure ) return true;
    return false;
  }
  private boolean test1TcpAddressXlation(){
    String s;
    log("test1TcpAddressXlation forceFailure = "+forceFailure);
    if (forceFailure) return false;
    log("test1TcpAddressXlation tcpReportedAddress = "+tcpReportedAddress);
    if (tcpReportedAddress == null) return false;
    InetAddress inetAddress;
    try {  inetAddress = InetAddress.getLocalHost();
    } catch(Exception e) {
      log("Error trying to get own address: " + e);
      bayProblem[1] = // explain why test couldn't be run.
        "Could not perform test: Browser won't reveal your IP address.";
      baySymptom[1] = // indicate what the user should be concerned about.
        "Can't test for some possible problems with WhoDP referrals.";
      return false;
    }
    byte bytes[] = inetAddress.getAddress();
    s = new String((bytes[0] & 0xff)+ "." +(bytes[1] & 0xff)+ "." +(bytes[2] & 0xff) + "." +(bytes[3] & 0xff) );
    // A loopback result means the local address is not revealed, so the test cannot be run and
    // counts as failed.
    if (s .equals("127.0.0.1") ) {
      bayProblem[1] =
        "Could not perform test: Browser won't reveal your IP address.";
      baySymptom[1] =
        "Can't test for some possible problems with WhoDP referrals.";
      return false;
    }
    log("test1: tcpReportedAddress = '"+tcpReportedAddress+"' our address = '"+s+"'");
    // Passes only when the server saw the same dotted address as the local one, i.e. no address
    // translation.
    return s.equals(tcpReportedAddress);
  }
  private boolean test2UdpSend() {
    boolean result;
    // Either a UDP or a TCP report with a nonzero count counts as a successful UDP send.
    result = udpReportedCount + tcpReportedCount > 0;
    log("test2UdpSend forceFailure = "+forceFailure);
    log("test2UdpSend udpReportedCount = "+udpReportedCount);
    log("test2UdpSend tcpReportedCount = "+tcpReportedCount);
    log("test2UdpSend sent = "+result);
    if (!result || forceFailure) return false;
    return true;
  }
  private boolean test3UdpRead() {
    log("test3UdpRead forceFailure = "+forceFailure);
    log("test3UdpRead: udpPacketsRead = "+udpPacketsRead);
    if (forceFailure)     return false;
    if (udpPacketsRead <= 0)  return false;
    return true;
  }
  private boolean test4UdpAddressXlation(){
    String s;
    log("test4UdpAddressXlation forceFailure = "+forceFailure);
    if (forceFailure) return false;
    log("test4UdpAddressXlation udpReportedAddress = "+udpReportedAddress);
    if (udpReportedAddress == null) return false;
    InetAddress inetAddress;
    try {  inetAddress = InetAddress.getLocalHost();
    } catch(Exception e) {
      log("Error trying to get own address: " + e);
      bayProblem[4] =
        "Could not perform test: Browser won't reveal your IP address.";
      baySymptom[4] =
        "Can't test for some possible problems with WhoDP referrals.";
      return false;
    }
    byte bytes[] = inetAddress.getAddress();
    s = new String((bytes[0] & 0xff)+ "." +(bytes[1] & 0xff)+ "." +(bytes[2] & 0xff) + "." +(bytes[3] & 0xff) );
    if (s .equals("127.0.0.1") ) {
      bayProblem[4] = // explain why test couldn't be run.
        "Could not perform test: Browser won't reveal your IP address.";
      baySymptom[4] = // indicate what the user should be concerned about.
        "Can't test for some possible problems with WhoDP referrals.";
      return false;
    }
    log("test4: udpReportedAddress = '"+udpReportedAddress+"' our address = '"+s+"'");
    return s.equals(udpReportedAddress);
  }
  private boolean test5TcpAccept(){
    log("test5TcpAccept forceFailure = "+forceFailure);
    log("test5TcpAccept failedtoOpenTcpListener = "+failedToOpenTcpListener);
    // When the listener could not open, the test fails whatever forceFailure is.
    if (failedToOpenTcpListener) {
      bayProblem[5] = // explain why test couldn't be run.
        "Could not listen on TCP socket 2222: Do you have Ding! running?";
      baySymptom[5] = // indicate what the user should be concerned about.
        "Much of needed TCP functionality could not be tested.";
      return false;
    }
    log("test5TcpAccept gotTcpConnect = "+gotTcpConnect);
    log("test5TcpAccept gotTcpLine = "+gotTcpLine);
    if (gotTcpConnect && gotTcpLine && !forceFailure ) return true;
    return false;
  }
  private boolean test6UnsolicitedUdpRead() {
    log("test6UnsolicitedUdpRead forceFailure = "+forceFailure);
    log("test6UnsolicitedUdpRead: unsolicitedUdpPacketsRead = "+unsolicitedUdpPacketsRead);
    if (forceFailure) return false;
    if (0 < unsolicitedUdpPacketsRead) return true;
    return false;
  }
  /**
  *  Start ding scope tests.
  *
  * Sets up geometry, texts and images; in batch mode the tests
  *   are started right away.
  */
  public void init() {
    // SERVER is taken from the codebase only when running as an applet; otherwise it keeps the
    // value it was given before init().
    log("ScopeClientMain.init()/top...");
    if (runningAsApplet) {
      log("ScopeClientMain.init(): running as applet...");
      URL codeBase = getCodeBase();
      log("ScopeClientMain.init(): codebase = " + codeBase);
      SERVER = codeBase.getHost();
      log("ScopeClientMain.init(): SERVER = '"+SERVER+"'");
      log("DingScope firewall diagnostic version "+VERSION);
      log("codebase = "+codeBase);
      log("codebase.getHost = '"+codeBase.getHost()+"'");
      log("codebase.getPort = '"+codeBase.getPort()+"'");
    } else {
      HEADER_Y = 0;
    }
    // As an applet: 7 * 40 + 50 + 40 - 1 = 369, giving BUTTON_MAX_Y 358 and BUTTON_MIN_Y 343.
    // Otherwise HEADER_Y is 0 and PIX_MAX_Y is 319.
    PIX_MAX_Y = (BAY_COUNT) * (BAY_HIGH) + HEADER_Y + FOOTER_Y  - 1;
    BUTTON_MAX_Y = PIX_MAX_Y - 11;
    BUTTON_MIN_Y = BUTTON_MAX_Y - BUTTON_HEIGHT;
    // Initialize Bay Data
    for (int i=0; i < BAY_COUNT; i++) {
     // Bay Coordinates
      int bj = i + 1;
      // Same formula as clearBay(). Bay 0 of an applet spans y 51 to 89, so bayHeight is 39 and
      // bayWidth is 440 - 10 + 1 = 431.
      int u1 = BAY_HIGH * i  +  BAY_Y_INSET + HEADER_Y;
      int u2 = BAY_HIGH * bj - BAY_Y_INSET + HEADER_Y;
      int x1 = BAY_X_INSET;
      int x2 = BAY_WIDE - BAY_X_INSET;
      bayX[i] = x1; bayY[i] = u1;  bayHeight[i] = u2 - u1 + 1; bayWidth[i] = x2 - x1 + 1;
    }
   // Prefix the resource paths with the server address
    BEEP = "http://"+SERVER+BEEP;
    // These statics are prefixed in place, so init() must run only once per class load; a second
    // call would prefix them again.
    LOGO = "http://"+SERVER+LOGO;
    LEFT_CAP = "http://"+SERVER+LEFT_CAP;
    RIGHT_CAP  = "http://"+SERVER+RIGHT_CAP;
    LEFT_CAP_ON = "http://"+SERVER+LEFT_CAP_ON;
    RIGHT_CAP_ON  = "http://"+SERVER+RIGHT_CAP_ON;
    TEST_PASSED = "http://"+SERVER+TEST_PASSED;
    TEST_FAILED = "http://"+SERVER+TEST_FAILED;
    // Initialize Text Data
    bayTitle[UDP_SENDER_BAY]=  "Outbound TCP Test";
    bayTitle[UDP_READER_BAY]=  "TCP Address Translation Test";
    bayTitle[LISTENER_BAY]  = "UDP Send Test";
    bayTitle[TCP_READ_BAY]   = "UDP Receive Test";
    bayTitle[TCP_SEND_BAY]   = "UDP Address Translation Test";
    bayTitle[CONTROL_BAY]   =   "TCP Connection Accept Test";
    bayTitle[SESSION_BAY]   = "Unsolicited UDP Receive Test";
    bayThread[UDP_SENDER_BAY]=  "UDP Transmit Thread";
    bayThread[UDP_READER_BAY]=  "UDP Receive Thread";
    bayThread[LISTENER_BAY]  = "TCP Listener Thread";
    bayThread[TCP_READ_BAY]   = "TCP Recieve Thread";
    bayThread[TCP_SEND_BAY]   = "TCP Transmit Thread";
    bayThread[CONTROL_BAY]   =   "Control Thread";
    bayThread[SESSION_BAY]   = "Session Thread";
   // Initialize Image Files
      // Don't waste time on images if we're in Unattended Mode.
      if (!batchmode && runningAsApplet) {
        // In batch mode, or outside an applet, the image fields stay null and the paint code skips
        // or guards their use.
        logoGif          = getGif(LOGO);
        leftCapGif       = getGif(LEFT_CAP);
        rightCapGif      = getGif(RIGHT_CAP);
        leftCapOnGif     = getGif(LEFT_CAP_ON);
        rightCapOnGif    = getGif(RIGHT_CAP_ON);
        testPassedGif    = getGif(TEST_PASSED);
        testFailedGif    = getGif(TEST_FAILED);
      }
    // Initialize Other Data
    reset();
    testsComplete = false;
    runningTests = false;
    // Initialize Other Run Modes
    if (!batchmode) { 
      setLayout(null); // Suppress automatic layout
    }
    // Launch test depending on run mode
    if (batchmode) {
      reset();
      testRun = new Thread(this);
      testRun.start();
    }
  }
  /** 
  *  Event Handler for Mouse Clicks and Keystroke Entry
  */
  public boolean handleEvent(Event e) {
    if (e.id == Event.MOUSE_UP) {
      // Pop out button
      if (buttonIsDepressed) { paintButtonBezel(getGraphics(),false); }
      buttonIsDepressed = false;
      // Run tests
      int x = e.x;
      int y = e.y;
      // Strict bounds: for an applet a click counts only for x 190 to 258 and y 344 to 357.
      if (x > BUTTON_MIN_X && x < BUTTON_MAX_X && y > BUTTON_MIN_Y && y < BUTTON_MAX_Y) {
        // Clicks during a run only pop the button back out; they never start a second test thread.
        if (!runningTests) {
          reset();
          testRun = new Thread(this);
          testRun.start();
          return true;
        }
      }
    }
    if (e.id == Event.KEY_PRESS && e.key == 'F') {
      // Each 'F' toggles forceFailure, which makes every test evaluate as failed.
      forceFailure = !forceFailure;
    }
    if (e.id == Event.MOUSE_DOWN) {
      int x = e.x;
      int y = e.y;
      if (x > BUTTON_MIN_X && x < BUTTON_MAX_X && y > BUTTON_MIN_Y && y < BUTTON_MAX_Y) {
        paintButtonBezel(getGraphics(), true);
        buttonIsDepressed = true;
      }
    }
    return super.handleEvent(e);
  }
  /** 
  *  destroy
  */
  public void destroy() {
    cleanup();
  }
  /**
  *  Start Applet
  */
  public void start() {
  }
  /**
  *  Stop Applet
  */
  public void stop() {
  }
  public void evaluateTests() {
    bayPassed[UDP_SENDER_BAY] = test0TcpOut();
    bayPassed[UDP_READER_BAY] = test1TcpAddressXlation();
    bayPassed[LISTENER_BAY] = test2UdpSend();
    bayPassed[TCP_READ_BAY] = test3UdpRead();
    bayPassed[TCP_SEND_BAY] = test4UdpAddressXlation();
    bayPassed[CONTROL_BAY] = test5TcpAccept();
    bayPassed[SESSION_BAY] = test6UnsolicitedUdpRead();
  }
  public void wrapUp() {
    // Wrap Up:

    // Display test results
      // Generate results text lines
      evaluateTests();
      // Each bay's text becomes "Passed" or the failure line with that bay's symptom text.
      for (int i = BAY_COUNT; i-- > 0; ) {
        bayText[i] = (bayPassed[i])
          ? "Passed"
          : "Failed -- " + baySymptom[i]
        ;
      }
      // Display the test results
      testsComplete = true;
      runningTests = false;
      if (!batchmode) {
        repaint();
      }
    // Generate results file if so requested
    if (resultStream != null) {
      resultStream.println("Dingscope firewall probe of "+SERVER+":"+FAR_TCP_PORT);
      boolean allPassed = true;
      for (int i  = 0; i < BAY_COUNT; i++) {
        // Summary is passed only if all seven bays passed.
        allPassed &= bayPassed[i];
        resultStream.println(bayTitle[i]+": "+(bayPassed[i]?"passed":"failed"));
      }
      resultStream.println("Summary: "+(allPassed?"passed":"failed"));
    }
    // Allow user to view results for around 9 seconds
      if (runningAsApplet && !batchmode) {
        // Holds this thread for 9 seconds before cleanup so the results stay up; batch mode and
        // non-applet runs skip the wait.
        try {
          Thread.currentThread().sleep(9000 /* milliseconds */);
        } catch (InterruptedException e) {
        }
      }
    // Clean up and exit
      testRun = null;
      // testRun was cleared just before this call. When this method runs from run(), that keeps
      // cleanup() from stopping the thread that is running it.
      cleanup();
      // Exits only in standalone batch mode. As a subapplication the host process keeps running.
      if (batchmode && !runningAsSubapplication){ 
        try { Thread.currentThread().sleep(500); // allow for IO completion
        } catch (InterruptedException e) { }
        System.exit(0); 
      }
  }

  /**
  * Main thread
  *
  * Run the entire ding server test process.
  * 
  * Starts the test run, then keeps the bay texts updated until the
  * tests are complete, and finally wraps up.
  */
  public void run() {
    // Set before any bay text is posted, so drawBayText() shows the thread names and the button
    // ignores further clicks.
    runningTests = true;

    // Initialize thread-specific info display
      updateBayText("UDP send test pending...",   0);
      updateBayText("UDP read test pending...",   1);
      updateBayText("TCP listen test pending...", 2);
      updateBayText("TCP read test pending...",   3);
      updateBayText("TCP send test pending...",   4);
      updateBayText("Firewall test in progress...",5);
      updateBayText("Session thread running...",6);

    // Runs begin...
      tester = new TestRun(this);

    // Show text posted by the test threads until the tests are complete
      while (!testsComplete){
        // Nothing in this loop sets testsComplete, so the loop ends only when another thread sets
        // it.
        try { 
          Thread.currentThread().sleep(100);
        } catch (InterruptedException e) {}
        for (int i = BAY_COUNT; i-- > 0; ) {
          if (newText[i] != null){
            // updateBayText() returns null, so each posted text is shown once and its slot is
            // cleared.
            newText[i] = updateBayText(newText[i],i);
          }
        }
      }

    // Runs end...
      wrapUp(); // thread finishes here
  }
  /**
  * Tcp Trial
  *
  * Connects to the server, exchanges test lines, runs a udp trial from
  * the given local port, reads the address the server saw, asks the server
  * for tcp back-connects if the listener is open, and logs the test results
  * to the server. On any exception the udp trial is run on its own.
  *
  * @param localPort the local port for the udp trial and back-connect request
  */

  public void tcpTrial(int localPort) {
    try {
      // Connect-Send-Receive-Close a Tcp socket to the server
      outSocket = new Socket(SERVER, FAR_TCP_PORT );
      newText[TCP_SEND_BAY] = "TCP outbound socket opened.";
      DataInputStream in = new DataInputStream(outSocket.getInputStream());
      DataOutputStream out = new DataOutputStream(outSocket.getOutputStream());

        String s, tcpText;
        byte bytes[];
        
        // 1= Send bogus request to server 
        tcpText ="911 /bogus\n\n";
        char[] tcpArray = tcpText.toCharArray();
        bytes = new byte[tcpArray.length];
        // Casting each char to byte keeps only its low 8 bits, so these lines must stay plain
        // ASCII.
        for (int i = tcpArray.length ; i --> 0; ) bytes[i] = (byte)tcpArray[i];
        // write the text to the socket
        newText[TCP_SEND_BAY] = "TCP outbound socket written.";
        out.write(bytes,0,bytes.length);
        out.flush();

      // 2= Send a test line
        tcpText ="This is a test\n";
        char[] tcpTextArray = tcpText.toCharArray();
        bytes = new byte[tcpTextArray.length];
        for (int i = tcpTextArray.length; i -- > 0; ) bytes[i] = (byte)tcpTextArray[i];
        newText[TCP_SEND_BAY] = "TCP outbound socket written.";
        out.write(bytes,0,bytes.length);
        out.flush();
      // Wait for the server's response line
        s = in.readLine();

      // 3= Run the udp trial, then send the test line again
          tcpReportedAddress = "";
          // The empty string set just above is non-null, so test0 passes from here on even if a
          // later step throws and the catch below takes over.
          newText[TCP_SEND_BAY] = "TCP outbound socket read.";
          // The udp trial runs here, between the two test lines, with the TCP connection still
          // open.
          udpTrial(localPort);
          out.write(bytes,0,bytes.length);
          out.flush();
          log("TCP outbound socket written");
          newText[TCP_SEND_BAY] = "TCP outbound socket written.";
        // The returned line holds the address, port and packet count
        //  the server saw.
          s = in.readLine();
          // The reply must have the form address@port#count< for the parse calls below. Otherwise,
          // or if readLine returned null at end of stream, the parse calls throw and the catch
          // below runs.
          log("TCP outbound socket read");
          newText[TCP_SEND_BAY] = "TCP outbound socket read.";
        // Parse the result 
          tcpReportedAddress = parseAddress(s);
          tcpReportedPort = parsePort(s);
          tcpReportedCount = parseCount(s);
          log("tcpReportedAddress = "+tcpReportedAddress);
          log("tcpReportedPort = "+tcpReportedPort);
          log("tcpReportedCount = "+tcpReportedCount);


      // 4= Run backconnection test, if the listener came up:
      //    send a request and wait for the line.
      if (openedTcpListener ) {
        // Sends up to MAX_TCP_BACKCALL_TEST_ITERATIONS requests, stopping as soon as gotTcpLine is
        // set from another thread.
        for (int k=0;k < MAX_TCP_BACKCALL_TEST_ITERATIONS && !gotTcpLine; k++) {
          s = "tcp "+localPort+"\n";
          String tcpReportText = s;
          char[] tcpReportArray = tcpReportText.toCharArray();
          bytes = new byte[tcpReportArray.length];
          for (int i = tcpReportArray.length ; i --> 0; ) bytes[i] = (byte)tcpReportArray[i];
          log("Sending tcp back-connect request #"+k+": "+tcpReportText);
          out.write(bytes,0,bytes.length);
          out.flush();
          // Each request waits up to 100 sleeps of 100 ms, about 10 seconds. With 5 iterations the
          // back-connect step can take about 50 seconds.
          int j = 100;
          while(j-->0 && !gotTcpLine) {
            Thread.currentThread().sleep(100);
          }
        }
      }
          // bayPassed must be filled before the flags below read it. wrapUp() evaluates all the
          // tests again later.
          evaluateTests();
      // 5= Generate test summary and log to server
        // Generate test summary text
          String flags = ""
            + (bayPassed[0] ? "T" : "F")
            + (bayPassed[1] ? "T" : "F")
            + (bayPassed[2] ? "T" : "F")
            + (bayPassed[3] ? "T" : "F")
            + (bayPassed[4] ? "T" : "F")
            + (bayPassed[5] ? "T" : "F")
            + (bayPassed[6] ? "T" : "F")
            ;
          // One letter per bay in bay order, T for passed and F for failed. For example, only bay
          // 1 failing gives "log TFTTTTT".
          tcpText ="log "+flags+"\n";
        // Write a single line of test results to the server
          tcpTextArray = tcpText.toCharArray();
          bytes = new byte[tcpTextArray.length];
          for (int i = tcpTextArray.length; i -- > 0; ) bytes[i] = (byte)tcpTextArray[i];
          log("Logging test results to server");
          out.write(bytes,0,bytes.length);
          out.flush();
      // Close the socket
        if (outSocket != null) {
          outSocket.close(); 
          outSocket = null;
          //GC
          System.gc();
          try { 
            Thread.currentThread().sleep(100);
          } catch (InterruptedException e) {
            log("TestRun sleep interrupt: "+e);
          }
        }
      log("tcpTrial() returning normally.");
      newText[TCP_SEND_BAY] = "TCP outbound socket closed.";
      return;
    } catch (Exception e) {
      // If the exception came after step 3, the udp trial has already run once and runs a second
      // time here, on the same local port.
      log("tcpTrial caught exception: " + e);
      log("tcpTrial running udp trial separately");
      udpTrial(localPort);
      return;
    }
  }
  /**
  * Performs a udp "trial" of the server and user's configuration.
  *
  * Run one UdpSender, UdpReader pair from the given local port and
  *   record what address, port and packet count the server reported.
  */
  private void udpTrial(int localPort) {
    try {
      // Create udp trial parameters
      InetAddress dst = InetAddress.getByName(SERVER);
      int fp = FAR_UDP_PORT;
      int pc = UDP_PACKETS_PER_TRIAL;
      log("udpTrial CREATING SOCKET... ");
      // Binding fails if localPort is already in use. The exception skips the whole trial and
      // leaves the udp report fields unchanged.
      udpSocket = new DatagramSocket(localPort);
      // Start the sender and reader running, let them work for five seconds max,
      //  then kill them.
      log("udpTrial starting sender... ");
      udpSender = new UdpSender(dst,fp, pc, udpSocket,this);
      log("udpTrial starting reader... ");
      udpReader = new UdpReader(pc,udpSocket,this);
      log("udpTrial before: time = "+System.currentTimeMillis());
      // 3 * 10 + 20 = 50 passes of a 100 ms sleep, so the sender and reader get about five seconds
      // at most; the loop ends sooner once both report done.
      int milliseconds = 3 * UDP_PACKETS_PER_TRIAL + 20;
      // done is read from this thread while the sender and reader set it from their own threads,
      // so the end of the wait can lag by up to one 100 ms sleep.
      while(milliseconds-->0 && (!udpReader.done || !udpSender.done)) {
        Thread.currentThread().sleep(100);
      }
      log("udpTrial after: time = "+System.currentTimeMillis());
      // Find out what happened
      if (udpReader.result != null && udpReader.result.length() > 0) {
        //Get the result from the reader
        String s = udpReader.result;
        // Parsing happens only for a non-empty reader result. With no result, udpReportedAddress
        // stays null and test4 fails.
        log("udpTrial: read result s = '"+s+"'");
        // Obtain the remote address
        udpReportedAddress = parseAddress(s);
        log("udpTrial parsing port...");
        // Obtain the remote port
        udpReportedPort    = parsePort(s);
        log("udpTrial parsing count...");
        // Obtain the packet count
        udpReportedCount   = parseCount(s);
      }
      log("udpTrial done waiting. ");
      // Only a sender that has not finished is stopped. A finished sender stays referenced until
      // cleanup().
      if (!udpSender.done) {
        // Get rid of udpSender
        log("udpTrial killing sender. ");
        udpSender.stop();
        udpSender = null;
        Thread.currentThread().sleep(100);
      }
      if (!udpReader.done) {
        // Get rid of udpReader
        log("udpTrial killing reader. ");
        udpReader.stop();
        log("udpTrial killed reader, sleeping.... ");
        Thread.currentThread().sleep(100);
        log("udpTrial done sleeping.");
      }
      // The reader is dropped whether or not it finished; its result has already been copied
      // above.
      udpReader = null;
      if (udpSocket != null) {
        log("udpTrial closing udp socket. ");
        // Get rid of udpSocket
        udpSocket.close();
        udpSocket = null;
        log("udpTrial closed udp socket. ");
        System.gc();
        log("udpTrial done post-close gc. ");
        Thread.currentThread().sleep(100); // Give the destruction time to wrap up.
        log("udpTrial done post-close sleep. ");
      }
    } catch (Exception ee) {
      // Just go on if something goes wrong
      log("udpTrial exception: " + ee);
    }
    log("udpTrial done. ");
  }
}
