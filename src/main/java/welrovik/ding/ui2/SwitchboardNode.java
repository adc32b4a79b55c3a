/*
 * Tree node for a switchboard peer. It takes a PeerVizCard as its model, offers no popup menu,
 * drag or drop, and is always drawn in black and visible.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.DragSession;
import netscape.application.Image;

public class SwitchboardNode extends PeerNode {
    public static final Object NODE_TYPE = "SWITCHBOARD_NODE";

    public SwitchboardNode( TreeView view, PeerVizCard card ) {
        this( view );
        setPeerCard( card );
    }

    public SwitchboardNode( TreeView view ) {
        super( view );
    }

    public void setPeerCard( PeerVizCard card ) {
        setModel( card );
    }

    public int getSiblingPosition() {
        // Every switchboard node reports the largest int value, the same for all of them.
        return( Integer.MAX_VALUE );
    }

    protected PopupMenu getNodeMenu() {
        return( null );
    }

    /**
     * Falls back in order: the data icon, then the unconnected data icon, then the switchboard
     * bitmap named in DingPrefs.
     */
    public Image getImage() {
        Image img = getDataIcon();

        if( img != null ) {
            return( img );
        }

        img = getUnconnectedDataIcon();

        if( img != null ) {
            return( img );
        }

        return( Bitmap.bitmapNamed( DingPrefs.switchboardImage() ) );
    }

    public Color getColor() {
        return( Color.black );
    }

    public Object nodeType() {
        return( NODE_TYPE );
    }

    public boolean isVisible() {
        return( true );
    }

    public void open( int x, int y ) {
        // Opening only shows the pending ding when needsAttention() is true; x and y are unused.
        if( needsAttention() )
            doDisplayDing();
    }

    public String getTip() {
        // Uses the card's cn value; a missing or empty name gives the fixed "Switchboard
        // Administrative User" tip.
        String ret = getPeerCard().stringFor( "cn" );

        if( ret == null || ret.length() == 0 )
            ret = "Switchboard Administrative User";

        return( ret );
    }

    public boolean canDrag() {
        return( false );
    }

    public boolean canDrop( TreeNode node ) {
        return( false );
    }

    public boolean dragDropped( DragSession session ) {
        return( false );
    }
}
