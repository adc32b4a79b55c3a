/*
 * Plain holder for a pane's size, its minimum size and a resizable flag, with no behaviour beyond
 * formatting itself for printing.
 */
package welrovik.ding.ui2.widgets;

class SplitViewLayoutInfo {

    //###########################################
    // instance vars
    //###########################################
    
    int w;
    int h;
    int minW;
    int minH;
    boolean resizable;
    
    //###########################################
    // Constructors
    //###########################################
    SplitViewLayoutInfo() {
        // Omitted sizes and minimums default to zero and resizable defaults to false, because each
        // shorter constructor passes these defaults down to the five-argument one.
        this(0, 0, false);
    }

    SplitViewLayoutInfo(boolean resizable) {
        this(0, 0, resizable);
    }

    SplitViewLayoutInfo(int w, int h) {
        this(w, h, false);
    }

    SplitViewLayoutInfo(int w, int h, boolean resizable) {
        this(w, h, 0, 0, resizable);
    }

    SplitViewLayoutInfo(int w, int h, int minW, int minH) {
        this(w, h, minW, minH, false);
    }

    SplitViewLayoutInfo(int w, int h, int minW, int minH, boolean resizable) {

        this.w = w;
        this.h = h;
        this.resizable = resizable;
        this.minW = minW;
        this.minH = minH;
    }

    public String toString() {

        // For example, w=100, h=50 with the other values at their defaults prints "(w=100, h=50,
        // minW=0, minH=0, resizable=false)".
        return "(w=" + w + ", " +  "h=" + h + ", " + "minW=" + minW + ", " + "minH=" + minH + ", " + "resizable=" + resizable + ")";
    }
}
