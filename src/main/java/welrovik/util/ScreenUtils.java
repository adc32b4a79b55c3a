package welrovik.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import netscape.application.ExternalWindow;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

/**
 *	A set of utilities for working with the screen
*/
 
public class ScreenUtils {

    /**
     * Each edge has its own bit, so canFitOnscreen can report several at once, e.g. 0x05 is left
     * plus top.
     */
    public final static long INTERSECTS_LEFT_EDGE     = 0x01;
    public final static long INTERSECTS_RIGHT_EDGE    = 0x02;
    public final static long INTERSECTS_TOP_EDGE      = 0x04;
    public final static long INTERSECTS_BOTTOM_EDGE   = 0x08;
    public final static long INTERSECTS_NONE	       = 0x00;

    // How much should the position move relative to the defaultPosition for
    // each window which is at aDefaultPosition?
    public final static int OVERLAP_INCREMENT = 20; 

    /**
     * Created on the first getScreenUtils call and reused after that.
     */
    private static ScreenUtils _instance = null; // singleton reference
    /**
     * Read once in the constructor, so a later change of screen size is not seen.
     */
    private Size _screenSize; // want to see windows on screen
    private Point _defaultPosition; // starting point for lazy positiong
    private boolean _accountForDecoration; // add window decoration margins
    
    // the following (probably platform dependent) parameters are set 
    // in the constructor
    private int _minorMargin; // the gap all around
    private int _majorMargin; // the last margin added at the bottom.

    private ScreenUtils() {
	Dimension screenDimension=
	  Toolkit.getDefaultToolkit().getScreenSize();
	_screenSize = new Size( screenDimension.width,
				screenDimension.height );
	_defaultPosition= new Point( 0, 0 );

    String aHeuristic = System.getProperty("java.vendor");
    aHeuristic += System.getProperty("java.version");
	// assume everything needs to be accounted for
	_accountForDecoration=true;
	
	// set the margins
	ExternalWindow aTestWindow=new ExternalWindow();
	// Asks how big a window must be to hold 100x100 of content. The extra size gives the
	// decoration margins.
	int aWidth=100; int aHeight=100;
	Size aSize=aTestWindow.windowSizeForContentSize( aWidth, aHeight );
	int aRealWidth=aSize.width;
	int aRealHeight=aSize.height;
	
	// Half the extra width goes on each side. The height left after the content and one minor
	// margin is the major margin. Example: a 110x130 window gives minor 5 and major
	// 130-(100+5)=25.
	_minorMargin=(aRealWidth-aWidth)/2;
	_majorMargin=aRealHeight-(aHeight+_minorMargin);
    }

    /**
     * Every static helper goes through here, so the first helper call creates the instance and
     * opens the test window.
     */
    public static ScreenUtils getScreenUtils() {
	if( _instance == null ) { _instance= new ScreenUtils(); }
	return _instance;
    }

    public static Size getScreenSize() {
	ScreenUtils me=getScreenUtils();
	// Callers get a new Size built from the cached one, not the cached field itself.
	return new Size(me._screenSize);
    }

    // How big can the content be?
    public static Size getMaxContentSize() {
	Size maxWindow=getScreenSize();
	return getMaxContentSizeForWindowSize( maxWindow );
    }

    public static Size getMaxContentSizeForWindowSize( Size aWindow ) {
    	return getMaxContentSizeForWindowSize( aWindow.width, aWindow.height );
    }
    
    public static int getMinorMargin() { return getScreenUtils()._minorMargin; }
    public static int getMajorMargin() { return getScreenUtils()._majorMargin; }
    
    /**
     * The constructor always sets _accountForDecoration, so the margins are always taken off.
     * Example: 800x600 with minor 5 and major 25 gives 790x570.
     */
    public static Size getMaxContentSizeForWindowSize( int aWidth, 
						       int aHeight ) {
	if( getScreenUtils()._accountForDecoration ) {
	    aWidth-=2*getMinorMargin(); // one for the left, one for the right
	    aHeight-=getMinorMargin()+getMajorMargin(); // top and bottom
	}
	
	return new Size( aWidth, aHeight );
    }

    // Does the window intersect a screen edge?
    public static boolean intersectsLeftEdge( Rect aWindow ) {
	// Only a negative x hangs off the screen; x of 0 counts as on screen.
	if( aWindow.x >= 0 ) { return false; }
	// else
	return true;
    }

    public static boolean intersectsRightEdge( Rect aWindow ) {
	// The screen width is an exclusive bound. With an 800-wide screen, x 700 and width 100 still
	// fit.
	if( (aWindow.x+aWindow.width) <= getScreenSize().width ) {
	    return false;
	}
	//else
	return true;
    }

    public static boolean intersectsTopEdge( Rect aWindow ) {
	if( aWindow.y >= 0 ) { return false; }
	// else
	return true;
    }

    public static boolean intersectsBottomEdge( Rect aWindow ) {
	if( (aWindow.y+aWindow.height) <= getScreenSize().height ) {
	    return false;
	}
	//else
	return true;
    }

    /**
     * Tells whether a window can fit on this local machine's screen
     * or needs to get adjusted.
     * Returns a bitfield of edges that the aWindow size intersects or
     * hangs over.
     * @param aWindow
     */
    public static long canFitOnscreen( Rect aWindow ) {
    // A result of 0 (INTERSECTS_NONE) means the rectangle fits.
    long aResult = INTERSECTS_NONE;

	if( intersectsLeftEdge( aWindow ) ) aResult |= INTERSECTS_LEFT_EDGE; 
	if( intersectsRightEdge( aWindow ) ) aResult |= INTERSECTS_RIGHT_EDGE; 
	if( intersectsTopEdge( aWindow ) ) aResult |= INTERSECTS_TOP_EDGE; 
	if( intersectsBottomEdge( aWindow ) ) aResult |= INTERSECTS_BOTTOM_EDGE; 
	return aResult;
    }

    /**
     * Returns a moved copy. Returns null when the copy is wider or taller than the screen.
     */
    public static Rect adjustOnscreen( Rect aWindow ) {
    // returns a rectangle instead of adjusting the existing one
	Rect aResult = new Rect(aWindow);
    // adjust horizontal
	if( intersectsLeftEdge( aResult ) ) {
	    // Once x is 0, a right-edge overlap can only mean the width is larger than the screen.
	    aResult.x = 0;
	    // too wide for the screen
	    if( intersectsRightEdge( aResult ) ) return null;

	} else if( intersectsRightEdge( aResult ) ) {
	    // we already know that it doesn't intersect both edges,
	    // and that it doesn't intersect the left.
	    aResult.x=getScreenSize().width-aResult.width; // line up right edge
	}

    // adjust vertical
	if( intersectsTopEdge( aResult ) ) {
	    aResult.y = 0;
	    // too tall for the screen
	    if( intersectsBottomEdge( aResult ) ) return null;

	} else if( intersectsBottomEdge( aResult ) ) {
	    // we already know that it doesn't intersect both edges,
	    // and that it doesn't intersect the top.
	    aResult.y=getScreenSize().height-aResult.height;
	}
	return aResult;
    }

    public static Point convertToAbsolute( int x, int y, View aView ) {
	return convertToAbsolute( new Point(x,y), aView );
    }

    /**
     * Goes from view coordinates to root view coordinates, then adds the external window's origin
     * and finally the decoration margins.
     */
    public static Point convertToAbsolute( Point aPoint, View aView ) {
	Point aAbsolutePoint=aView.convertPointToView( null, aPoint );

	ExternalWindow aWindow=aView.rootView().externalWindow();
		// A view with no external window gets no window offset, but the margins are still added.
		if( aWindow != null ) {
		Rect aWinRect=aWindow.bounds();
		aAbsolutePoint.moveBy( aWinRect.x, aWinRect.y );
		}

	if( getScreenUtils()._accountForDecoration ) {
	    aAbsolutePoint.moveBy( getMinorMargin(), getMajorMargin() );
	}
	return aAbsolutePoint;
    }
    
    public static Point convertToAbsolute( int x, int y, View aView,
					   Window aWindow) {
		return convertToAbsolute( new Point(x,y), aView, aWindow );
    }

    /**
     * The AWT variant adds only the window location, not the decoration margins.
     */
    public static Point convertToAbsolute( Point aPoint, View aView,
					   Window aWindow) {
		// window is a java.awt window
		Point aAbsolutePoint=aView.convertPointToView( null, aPoint );
		java.awt.Point aWinPoint=aWindow.getLocation();
		aAbsolutePoint.moveBy( aWinPoint.x, aWinPoint.y );
		return aAbsolutePoint;
    }
    
    // calling code for centerOnscreen might look like this:
    // -- Rect aWindow=centerOnscreen(externalWindow.bounds());

    public static Rect centerOnscreen( Rect aWindow ) {
	// Integer halves. Example: on an 800x600 screen a 201x100 rectangle moves to (300,250). A
	// rectangle bigger than the screen gets a negative origin.
	Rect aResult= new Rect(aWindow);
	Size aScreenSize= getScreenUtils().getScreenSize();
	int aCenterWidth= aScreenSize.width/2;
	int aCenterHeight= aScreenSize.height/2;
	aCenterWidth-= aResult.width/2;
	aCenterHeight-= aResult.height/2;
	aResult.moveTo( aCenterWidth, aCenterHeight );
	return aResult;
    }

    public static void setInitialPosition( Point aPoint ) {
	// Stores a copy, so later changes to aPoint do not move the default.
	getScreenUtils()._defaultPosition = new Point(aPoint.x, aPoint.y);
	return;
    }

    // Given that a new initial position is being requested, what position
    // should it pick?
    public static Point getNextPosition( Rect aWindowDimensions ) {
	Rect aNewSize = new Rect(aWindowDimensions);
	// This is the stored default itself, so the moves below carry over to the next call. Starting
	// at (0,0), calls return (20,20), then (40,40), and so on.
	Point aPoint = getScreenUtils()._defaultPosition;

	// Now, we're doing an offset
	aPoint.moveBy( OVERLAP_INCREMENT, OVERLAP_INCREMENT );
	// aWindowDimensions has no position--we want it to be in the
	// top corner
	aNewSize.moveTo( aPoint.x, aPoint.y );
	// adjust if offset takes us off the screen
	if( intersectsRightEdge( aNewSize ) ) aNewSize.x=0;
	if( intersectsBottomEdge( aNewSize ) ) aNewSize.y=0;

	// The stored default follows the wrapped position, so the next window steps on from there.
	aPoint.moveTo( aNewSize.x, aNewSize.y );

	return(new Point(aNewSize.x, aNewSize.y));
    }
}
