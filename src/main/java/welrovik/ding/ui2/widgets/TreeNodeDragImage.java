/*
 * Bitmap that draws a TreeNode's icon and text as a drag image, indented by the node's depth.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.Bitmap;
import netscape.application.Graphics;
import netscape.application.Image;

public class TreeNodeDragImage extends Bitmap {

    private TreeNode _node;

    public TreeNodeDragImage(TreeNode n, int width, int height) {
        super(width, height);
        _node = n;
    }

    public void drawAt(Graphics g, int x, int y) {
        // Root level also counts as a level, so depth 0 gives an indent of 5 pixels and depth 2
        // gives 15.
        int indent = (_node.getDepth() + 1) * 5;
        Image image = _node.getImage();
        if (image != null) {
            image.drawAt(g, x + indent, y);
        }
        String name = _node.getText();
        if (name != null) {
            int imageWidth = image != null ? image.width() : 0;
            int imageHeight = image != null ? image.height() : 0;
            g.setFont(_node.getFont());
            g.setColor(_node.getColor());
            // Text starts 4 pixels past the image, and its baseline is 4 pixels above the image's
            // bottom, or at y-4 when there is no image.
            g.drawString(name, x + indent + imageWidth + 4, y + imageHeight - 4);
        }
    }
}
