package welrovik.ding.ui2.widgets;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

/**
 * Drag bar between a lesser (left or top) and a greater (right or bottom) view. Dragging moves the
 * bar and resizes both views. It ignores the mouse while either view is null.
 */
class SplitViewHandle extends View {

    //###########################################
    // class vars
    //###########################################
    
    public static final int DEFAULT_THICKNESS = 5;
    public static final int MIN_VIEW_WIDTH = 10;
    
    static final Color WHITE = Color.white;
    static final Color LIGHT_LIGHT_GRAY = new Color(231,231,231);
    static final Color LIGHTER_GRAY = new Color(204,204,204);
    static final Color LIGHT_GRAY = Color.lightGray;
    static final Color MEDIUM_LIGHT_GRAY = new Color(153,153,153);
    static final Color GRAY = Color.gray;
    static final Color MEDIUM_DARK_GRAY = new Color(102,102,102);
    static final Color DARK_GRAY = Color.darkGray;
    static final Color DARKER_GRAY = new Color(51,51,51);
    
    public static final int HORIZ = 0;
    public static final int VERT = 1;
    
    
    //###########################################
    // instance vars
    //###########################################
    
    // required to keep track of mouse clicks on the handle
    private int _thickness = DEFAULT_THICKNESS;
    /**
     * HORIZ is a horizontal bar that moves along y, with the views stacked above and below it.
     * VERT moves along x.
     */
    private int _orientation = SplitViewHandle.HORIZ;
    private int _localClickX;
    private int _localClickY;

    private View _lesser;
    private View _greater;

    //###########################################
    // contructors
    //###########################################
    
    // Implicitly, create a TOP or LEFT handle
    public SplitViewHandle(int orientation) { this(0, orientation, null, null); }

    /**
     * position is the y offset for HORIZ and the x offset for VERT. The other axis starts 100 long
     * and is then stretched to follow the superview.
     */
    public SplitViewHandle(int position, int orientation, View lesser, View greater) {
    
        super(0, 0, DEFAULT_THICKNESS, DEFAULT_THICKNESS);

        _orientation = orientation;
        _lesser = lesser;
        _greater = greater;
        
        Rect boundsRect = null;
        
        if (_orientation == HORIZ) {
            boundsRect = new Rect(0, position, 100, _thickness);
            // width follows the superview
            setHorizResizeInstruction(2);
        }
        else {
            boundsRect = new Rect(position, 0, _thickness, 100);
            // height follows the superview
            setVertResizeInstruction(16);
        }
        setBounds(boundsRect);
    }

    //###########################################
    // behavioural overrides
    //###########################################
    
    public int cursorForPoint(int x, int y) {
        if (_orientation == SplitViewHandle.HORIZ){
            // up/down resize cursor
            return 8;
        }
        // left/right resize cursor
        return 11;
    }

    public void drawView(Graphics g) {

        // length is the bar's thickness, measured across the bar. Lines are drawn at offsets 0
        // through length-1 across it, each spanning the full bar.
        int length = _orientation == SplitViewHandle.VERT ? width() : height();
        int crossLength = _orientation == SplitViewHandle.VERT ? height() : width();
        
        // Draw our hairs.
        g.setColor(MEDIUM_LIGHT_GRAY);
        _drawLineAlongLength(g, 0);

        g.setColor(LIGHT_GRAY);
        _drawLineAlongLength(g, 1);
    
        g.setColor(LIGHT_LIGHT_GRAY);
        _drawLineAlongLength(g, length-1);

        g.setColor(LIGHT_GRAY);
        for (int hair=1; hair < (length-1); hair++){
            _drawLineAlongLength(g, hair);
        }

        // Draw inner part of widget.
        
        // Offsets (leftish-top for odd-width views)
        int x = (width()/2) - 2;
        int y = (height()/2) - 2;
        
        // Dent
        g.setColor(LIGHT_LIGHT_GRAY);
        g.drawPoint(x+2, y+3);
        g.drawPoint(x+3, y+2);
        
        // Shadow
        g.setColor(WHITE);
        g.drawLine(x+1, y+1, x+3, y+1);
        g.drawLine(x+1, y+2, x+1, y+3);
        g.drawPoint(x+1, y+3);

        // Outline
        g.setColor(MEDIUM_LIGHT_GRAY);
        g.drawPoint(x+2, y);
        g.drawPoint(x, y+2);
        g.drawPoint(x+3, y+3);

        // Dark side
        g.setColor(GRAY);
        g.drawPoint(x+4, y+2);
        g.drawPoint(x+2, y+4);
    }
    
    // reduces redundant code in drawView()
    private void _drawLineAlongLength(Graphics g, int offsetPosn) {

        if (_orientation == SplitViewHandle.VERT){
            g.drawLine(offsetPosn, 0, offsetPosn, height()-1);
        }
        else{
            g.drawLine(0, offsetPosn, width()-1, offsetPosn);
        }
    }

    public View getLesserView() {
        return _lesser;
    }
    
    public View getGreaterView() {
        return _greater;
    }
    
    public void setLesserView(View v) {
        _lesser = v;
    }
    
    public void setGreaterView(View v) {
        _greater = v;
    }

    /**
     * Returning false declines the drag when a view is missing. The click offset is kept in local
     * coordinates so the bar does not jump under the pointer.
     */
    public boolean mouseDown(MouseEvent ev){
        if (_lesser != null && _greater != null) {
            _localClickX = ev.x;
            _localClickY = ev.y;
            return true;
        } else {
            return false;
        }
    }
    
    public void mouseDragged(MouseEvent ev){
 
        if (_lesser != null && _greater != null) {
            Point p = convertToView(superview(), ev.x, ev.y);

            /* To put it plainly:
                Dragging the handle will resize the lesserView and greaterView.
                Each Views resize depends on the handle's location and the bounds of all of the three views.
                    Some restrictions:
                        - The greater View will always maintain its upper and lessor boundry.
                        - The lesser View will always maintain its  lower and greater boundry.
                        - Resizing is limited down to the Minimum Dim (MIN_VIEW_WIDTH) and
                          up to the width/height of the total splitviews available space.
            
                For Example (VERT):
                    When the SplitViewHandle is dragged (indicated by '*'):
                     _______ _____ ________________ 
                    | Lesser| | * |    Greater    |
                    |_______| |___|_______________|
            
                    When minimum Dims are imposed (indicated by '@'):
                     ________ 
                    | Lesser |_____ ____________________ 
                    |@@@@@@@@||@@@@|    Greater    |@@@|
                    |@@@@@@@@||@@@@|_______________|@@@|
                        
                    When exceeding the maximum lower boundary maintain original location:
                     ___________ 
                    |^^^^^^^^^^^|__ ____________________ 
                    |   Lesser  |* |    Greater         |
                    |___________|__|____________________|
                    
                    When exceeding the maximum upper boundary maintain original location:
                     ____________________________________
                    |                                    |
                    |            Lesser                  |
                    |                                    |
                    |___                                 |
                    |vvv| Greater                        |
                    |___|________________________________|
            
                        To sum it up... never allow the Handle to be closer than the MINIMIM DIM away
                        from the greater boundry or lesser boundry (whichever SplitViewHandle is
                        closer to). Never allow it to leave the parent SplitView.
            
            */
            
            // Instead of constantly referencing the min Sizes for lesser and minSize
            // view here, I'll store them locally (int):
            int lesserMinDim, greaterMinDim;
            int desiredX, desiredY, minX, maxX;

            if (_orientation == SplitViewHandle.VERT) {
                // The minimum is the view's minSize, raised to at least MIN_VIEW_WIDTH and capped
                // at its current width, so an already smaller view is never forced to grow. For
                // example, minSize 4 and width 30 give 10; width 6 gives 6.
                lesserMinDim = Math.min(_lesser.width(), Math.max(_lesser.minSize().width, MIN_VIEW_WIDTH));
                greaterMinDim = Math.min(_greater.width(), Math.max(_greater.minSize().width, MIN_VIEW_WIDTH));

                // Desired coordinate (1 of 3)
                int desiredDiffX = p.x - _localClickX;
                
                // This is the left boundry for the CURRENT Positon of the handle relative
                // to the leftImage boundry. (Used to test / adjust for max and min)
                minX = _lesser.x() + lesserMinDim;
                
                // This is the right boundry for the CURRENT Positon of the handle relative
                // to the rightImage boundry. (Used to test / adjust for max and min)
                maxX = (_greater.bounds().maxX() - greaterMinDim) - width();
                
                // Only one position is left if both views on each side
                // exactly fit.
                if (minX == maxX){
                    desiredX = minX;
                }
                // If the minimum Width is composed of widths which greater or equal to
                // the current available area, then keep the SplitViewHandle in its current posistion.
                else if (minX > maxX){
                    desiredX = x();
                }
                // This tests if the DESIRED position of the Handle is nearer
                // minimum posistion.
                else if (desiredDiffX < minX){
                    desiredX = minX;
                }
                // This tests if the DESIRED position of the Handle is nearer
                // the maximum posistion.
                else if (desiredDiffX > maxX){
                    desiredX = maxX;
                }
                // If this is true the point is OK, move it.
                else{
                    desiredX = desiredDiffX;
                }
                
                // Here we move the handle the desiredX location,
                // and take note of the actual difference this translates to
                // in the X value.
                int actualDiffX = desiredX - x();
                // We translate the splitViewHandle
                moveBy(actualDiffX, 0);
                // and shrink/move both Views
                _greater.moveBy(actualDiffX, 0);
                _greater.sizeBy(-actualDiffX, 0);
                _lesser.sizeBy(actualDiffX, 0);
            }
            else{
                lesserMinDim = Math.min(_lesser.height(), Math.max(_lesser.minSize().height, MIN_VIEW_WIDTH));
                greaterMinDim = Math.min(_greater.height(), Math.max(_greater.minSize().height, MIN_VIEW_WIDTH));

                //see notes in previous block... They apply here (better scrutinize them)
                int desiredDiffY = p.y - _localClickY;
                // minX and maxX hold y limits here.
                minX = _lesser.y() + lesserMinDim;
                maxX = (_greater.bounds().maxY() - greaterMinDim) - height();

                if (minX == maxX){
                    desiredY = minX;
                }
                else if (minX > maxX){
                    desiredY = y();
                }
                else if (desiredDiffY < minX){
                    desiredY = minX;
                }
                else if (desiredDiffY > maxX){
                desiredY = maxX;
                }
                else{
                    desiredY = desiredDiffY;
                }

                int actualDiffY = desiredY - y();
                moveBy(0, actualDiffY);
                _greater.moveBy(0, actualDiffY);
                _greater.sizeBy(0, -actualDiffY);
                _lesser.sizeBy(0, actualDiffY);
            }
            // All three areas changed, so each is marked for redraw.
            superview().setDirty(true);
            _greater.setDirty(true);
            _lesser.setDirty(true);
        }
    }

    /**
     * Fixed at DEFAULT_THICKNESS square, whatever _thickness holds.
     */
    public Size minSize() { return new Size(SplitViewHandle.DEFAULT_THICKNESS, SplitViewHandle.DEFAULT_THICKNESS); }
}
