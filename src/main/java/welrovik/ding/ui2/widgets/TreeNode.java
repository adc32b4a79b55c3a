package welrovik.ding.ui2.widgets;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;

import mlsoft.mvt.MlGridView;

import netscape.application.Color;
import netscape.application.DragDestination;
import netscape.application.DragSession;
import netscape.application.DragSource;
import netscape.application.Font;
import netscape.application.Image;
import netscape.application.Point;
import netscape.application.Target;
import netscape.application.View;
import netscape.util.Vector;

/** A TreeNode that subclasses must implement. A TreeNode represents an
  * MVC combination. Different subclasses should override setModel and
  * getModel appropriately. The TreeNode is a WatchableI as well as a WatcherI,
  * so that it can report changes in its model, and so that its model state can be 
  * recomputed after it has been changed.
  * 
  */

abstract public class TreeNode extends Watchable implements Target, WatcherI, DragSource, DragDestination {
    
    /* Inform Strings */
    public static final String INSERT = "insert";
    public static final String REMOVE = "remove";
    public static final String CHANGE = "change";
    public static final String EXPAND = "expand";
    public static final String COLLAPSE = "collapse";
    
    /* Tree identifiers */
    protected TreeView treeView;
    /**
     * Children form a singly linked list that starts at child and is chained through sibling, kept
     * in ascending getSiblingPosition order.
     */
    protected TreeNode sibling;
    protected TreeNode child;
    /**
     * Head of this node's children whose isVisible is false, chained through sibling and kept out
     * of the visible list.
     */
    protected TreeNode hidden;
    protected TreeNode parent;
    protected int depth;
    
    protected boolean isExpanded = true;
    protected int numberOfChildren;
    protected int rowNum;
    
    private boolean _isHidden = false;

    /* Associated MVC */
    protected WatchableI model;
    
    protected PopupMenu menu;
    
    public TreeNode(TreeView t) {
        this(t, null);
    }
    
    public TreeNode(TreeView t, WatchableI m) {

        treeView = t;
        setModel(m);
        watch(DingPrefs.getDingPrefs());
    }
    
    protected void setDepth(int d) {
        depth = d;
    }
    
    public int getDepth() {
        return depth;
    }
    
    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int r) {
        rowNum = r;
    }
    
    public final int getNumberOfChildren() {
        return numberOfChildren;
    }
    
    public TreeNode getParent() {
        return parent;
    }
    
    public TreeNode getChild() {
        return child;
    }
    
    public TreeNode getSibling() {
        return sibling;
    }

    /**
    * Return a value identifying the relationship of this node to its
    * siblings. Sub-classes can override this method to return some
    * complicated value used for ordering nodes and preventing
    * out-of-order insertions. This model sorts all nodes together, whether
    * they are children or siblings.
    */
    public int getSiblingPosition() {
        // With the default, all nodes compare equal, so addSibling appends new nodes after
        // existing ones and insertion order is kept.
        return Integer.MAX_VALUE;
    }
    
    /**
     * Returns t once it is unlinked, or null when t is not on the hidden list.
     */
    public TreeNode deleteFromHidden(TreeNode t)
    throws InvalidTreeNodeException {
        if (t == hidden) {
            hidden = t.sibling;
            t.sibling = null;
            t.parent = null;
            return t;
        } else {
            TreeNode n = hidden;
            while (n != null && n.sibling != t) {
                n = n.sibling;
            }
            if (n != null) {
                n.sibling = t.sibling;
                t.sibling = null;
                t.parent = null;
                return t;
            } else {
                return null;
            }
        }
    }
    
    /**
     * A node that cannot expand is forced back to expanded, so it shows as open once it gains
     * visible children.
     */
    public boolean isExpanded() {
        if (isExpandable() == false) {
            isExpanded = true;
        }
        return isExpanded;
    }
    
    
    /**
    * If the node's visibility is dependant on the state of its model, it
    * should override this method to return the model's new visibility
    */
    public boolean isVisible() {
        return true;
    }
    
    public WatchableI getModel() {
        return model;
    }
    
    
    public void setModel(WatchableI m) {
        if (model == m) {
            return;
        }
        if (model != null) {
            ignore(model);
        }
        model = m;
        if (model != null) {
            watch(model);
        }
        inform(CHANGE);
    }

    public void release() {
        setModel(null);
        ignore(DingPrefs.getDingPrefs());
    }
    
    public abstract Image getImage();

    public abstract Image getAltImage();    // drawn when the node is in alternate state
    
    public abstract String getText();
    
    public abstract Font getFont();
    
    public abstract Color getColor();
    
    public abstract Object nodeType();

    public void setText(String t) {
        // do nothing by default
    }
    
    public String getTip() {
        // do nothing by default
        return null;
    }
    
    protected PopupMenu getNodeMenu() {
        // do nothing by default
        return null;
    }
    
    protected boolean nodeNeedsAttention() {
        // default is no
        return false;
    }
    
    /**
    * Editable is a per node function corresponding to the editable
    * status of the model.
    */
    public boolean isEditable() {
        return false;
    }
    
    /** A TreeNode is expandable if its parent is non-null, and it has a visible child node. */
    public boolean isExpandable() {
        // A root never counts as expandable, so it can never be collapsed.
        if (parent == null) { return false; }
        TreeNode n = child;
        while (n != null) {
            if (n.isVisible()) { 
                return true;
            }
            n = n.sibling;
        }
        return false;
    }
    
    // Returns true if this node needs attention (e.g. bold text); you
    // don't usually need to override this method since it just calls
    // nodeNeedsAttention and returns true if it is true, or if this
    // node isn't expanded and one of its decendents needs attention.
    public boolean needsAttention() {
        // A collapsed node reports attention for any descendant, because the check recurses
        // through every descendant, expanded or not.
        return nodeNeedsAttention()
               || (isExpanded() == false && _childNeedsAttention());
    }

    // Called when this node is opened by the user.  (x, y) is the point of
    // the user's double-click event.
    public void open(int x, int y) {
        // do nothing by default
    }
    
    /**
     * The menu is fetched fresh on each call, and its target is set so commands reach this node's
     * performCommand.
     */
    public final PopupMenu getMenu() {
        menu = getNodeMenu();
        if (menu != null) {
            menu.setTarget(this);
        }
        return menu;
    }

    /** performCommand: handle action commands from popup menus and keyboard
    * shortcuts
    */
    public void performCommand(String cmd, Object arg) {
      // do nothing by default
    }
    
    protected Point getCenterPoint() {
        return treeView.getCenterPoint();
    }
    
    public boolean canDrag() {
        // override this in subclasses
        return false;
    }

    public boolean canDrop(TreeNode source) {
        // override this in subclasses
        return false;
    }

    /** DragDestination */
    public boolean dragDropped(DragSession session) {
        return false;
    }

    /** dragEntered
    *
    * If this method is called, it means that the user has dragged something
    * on top of the view.  The drop is accepted if canDrop allows the
    * dragged node.
    *
    */
    public boolean dragEntered(DragSession session) {
        // Session data must be a TreeNode, or the cast fails.
        return canDrop((TreeNode)session.data());
    }

    /** dragExited - called when data moves outside the view */
    public void dragExited(DragSession session) {
    }

    /** dragMoved
    *
    * Default implementation highlights node if it is droppable.
    *
    */
    public boolean dragMoved(DragSession session) {
        if (canDrop((TreeNode)session.data())) {
            ((MlGridView)treeView).selectRow(getRowNum(), false);
            return true;
        } else {
            return false;
        }
    }

    // DragSource
    public void dragWasAccepted(DragSession session) {
        // override this method in subclasses if necessary
    }

    /** dragWasRejected
    *
    * This will be called on us if the data was dropped and we were the source
    * of the data.
    * 
    */
    public boolean dragWasRejected(DragSession session) {
        return true;
    }

    public View sourceView(DragSession session) {
        return treeView;
    }
    
    /** countDecendents
    *
    * Returns the number of nodes in this node's subtree, including itself.
    *
    */
    public int countDecendents() {
        int count = 1;
        TreeNode t = child;
        while (t != null) {
            count += t.countDecendents();
            t = t.getSibling();
        }
        return count;
    }

    /** countNodes
    *
    * Returns the number of nodes of this node and its following siblings,
    * including nodes under them hierarchically.
    *
    */
    public int countNodes() {
        int count = countDecendents();
        TreeNode t = sibling;
        while (t != null) {
            count += t.countDecendents();
            t = t.getSibling();
        }
        return count;
    }
    
    /**
     * Numbers rows in preorder. Children start at base+1 and the next sibling at
     * base+countDecendents(). For example, a node at row 4 whose subtree holds 3 nodes puts its
     * sibling at row 7. Recursion runs along the whole sibling chain.
     */
    public void renumber(int base) {
        setRowNum(base);
        if (child != null) {
            child.setDepth(depth+1);
            child.renumber(base+1);
            if (sibling != null) {
                sibling.setDepth(depth);
                sibling.renumber(base+countDecendents());
            }
        } else if (sibling != null) {
            sibling.setDepth(depth);
            sibling.renumber(base+1);
        }
    }

    /**
     * Climbs to the root and renumbers the entire tree from the root's current row.
     */
    public void renumber() {
        TreeNode n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        n.renumber(n.getRowNum());
    }
    
    /**
     * Inserts after the last sibling whose position is <= n's, so n never goes before this node;
     * addChild handles the front. With no parent, this root-level node informs its watchers (the
     * tree view), since n has none yet.
     */
    public synchronized void addSibling(TreeNode n) {
       
        // Add the new node as the next sibling of "this'.
        n.parent = parent;

        // Walk the sibling list to the insertion point given by the
        // sibling positions.
        TreeNode cs = this;
        while (cs.sibling != null && n.getSiblingPosition() >= cs.sibling.getSiblingPosition()) {
  
            cs = cs.sibling;
        }

        // Insert the node within the sibling list.
        n.sibling = cs.sibling;
        cs.sibling = n;

        // Renumber the rows.
        cs.renumber();

        if (parent != null) {
            parent.numberOfChildren += 1;
            parent.inform(INSERT, n);
        } else {
            inform(INSERT, n);
        }
    }

    /**
     * n becomes the head only when its position is strictly lower. checkVisibility may move n
     * straight to the hidden list.
     */
    public synchronized void addChild(TreeNode n) {
        n.parent = this;
        if (child == null || n.getSiblingPosition() < child.getSiblingPosition()) {
        
             n.sibling = child;
            child = n;
            renumber();
            numberOfChildren += 1;
            inform(INSERT, n);
        } else {
            child.addSibling(n);
        }
        n.checkVisibility();
    }

    /**
     * remove: Throws InvalidTreeNodeException if the node is not a decendent.
     */
    public synchronized TreeNode remove(TreeNode t) throws InvalidTreeNodeException {
        // Removing itself is delegated to the parent. A root is returned untouched.
        if (t == this) {
            if (parent != null) {
                parent._removeDecendent(this);
            }
            return this;
        } else {
            if (_removeDecendent(t) == false) {
                throw new InvalidTreeNodeException();
            }
            return t;
        }
    }
    
    /**
     * removeAll:
     */
    public synchronized void removeAll() {
        TreeNode t;
        t = child;
        // Each pass removes the current head child, until none remain.
        while (t != null) {
            try {
                remove(t);
            } catch (InvalidTreeNodeException pe) {
            }
            t = child;
        }
    }

    public TreeNode removeFrom(TreeNode from)
    throws InvalidTreeNodeException {
        return from.remove(this);
    }
    
    public void expand() { 
        if (isExpanded()) {
            return;
        }
        if (isExpandable()) {
            setExpanded(true);
            inform(EXPAND);
        }
    }

    public void collapse() {
        if (!isExpanded()) {
            return;
        }
        if (isExpandable()) {
            setExpanded(false);
            inform(COLLAPSE);
        }
    }
    
    public void setExpanded(boolean state) {
        isExpanded = state;
    }
    
    /**
     * Reads the field directly, so the reset done in isExpanded() does not apply here.
     */
    public void toggle() {
        if (isExpanded) {
            collapse();
        } else {
            if (isExpandable()) {
                expand();
            }
        }
    }
    
    // Preallocate for thirty nodes.
    public Vector vector() {
        // Flattens this node, its descendants and its following siblings in preorder, collapsed or
        // not. This node's depth and row are reset to 0, so each row equals its vector index.
        Vector expansionVector = new Vector(30);
        depth = 0;
        rowNum = 0;
        _traverse(this, expansionVector);
        return expansionVector;
    }
    
    public void notice(WatchableI w) {
        checkVisibility();
        inform();
    }
    
    public void notice(WatchableI w, String c) {
        checkVisibility();
        inform(CHANGE);
    }
    
    public void notice(WatchableI w, String c, Object a) {
        checkVisibility();
        inform(CHANGE, c);
    }
    
    public void wiseNotice(WatchableI w, String c, Object a) {
        notice(w, c);
    }

    public void watch(WatchableI w) {
        w.addWatcher(this);
    }

    public void ignore(WatchableI w) {
        w.removeWatcher(this);
    }

    /**
     * Reaches the following siblings as well as the subtree, but not nodes on hidden lists.
     */
    public void addWatcherToAll(WatcherI w) {
        addWatcher(w);
        if (sibling != null) {
            sibling.addWatcherToAll(w);
        }
        if (child != null) {
            child.addWatcherToAll(w);
        }
    }

    public void removeWatcherFromAll(WatcherI w) {
        removeWatcher(w);
        if (sibling != null) {
            sibling.removeWatcherFromAll(w);
        }
        if (child != null) {
            child.removeWatcherFromAll(w);
        }
    }
    
    /**
     * Detached nodes are left alone. A node moves between the visible list and the parent's hidden
     * list only when its visibility actually changed.
     */
    protected void checkVisibility() {
        // If this node has been unplugged from the tree, ignore it
        if (parent == null) {
            return;
        }
        if (isVisible() && _isHidden) {
            _show();
        } else if (!isVisible() && !_isHidden) {
            _hide();
        }
    }

    private void _show() {
        // Remove node from hidden list
        if (parent.hidden == this) {
            parent.hidden = sibling;
        } else {
            TreeNode t;
            t = parent.hidden;
            while (t != null && t.sibling != this) {
                t = t.sibling;
            }
            if (t != null) {
                t.sibling = sibling;
                sibling = null;
            }
        }
        // then put it into the family
        sibling = null;
        // Cleared before addChild, because addChild calls checkVisibility, which would otherwise
        // call _show again.
        _isHidden = false;
        parent.addChild(this);
    }
    
    private void _hide() {
        // Remove node from family
        try {
            // remove does not clear parent, and the hidden list insertion below depends on that.
            remove(this);
        } catch (InvalidTreeNodeException e) {

        }
        // Then place node into hidden list
        sibling = parent.hidden;
        parent.hidden = this;
        _isHidden = true;
    }
    
    private boolean _childNeedsAttention() {
        TreeNode n = child;
        while (n != null) {
            if (n.needsAttention() || n._childNeedsAttention()) {
                return true;
            }
            n = n.sibling;
        }
        return false;
    }
    
    private void _traverse(TreeNode n, Vector v) {
        v.addElement(n);
        n.setRowNum(v.size() - 1);
        if (n.child != null) {
            n.child.setDepth(n.depth + 1);
            _traverse(n.child, v);
        }
        if (n.sibling != null) {
            _traverse(n.sibling, v);
        }
    }
    
    /**
     * Depth-first search through the child and sibling chains. t is unlinked where it is either
     * the first child or the next sibling of some node, and the tree is renumbered.
     */
    private boolean _removeDecendent(TreeNode t) {
        if (t == child) {
            child = t.sibling;
            t.sibling = null;
            numberOfChildren -= 1;
            renumber();
            inform(REMOVE, t);
            return true;
        }
         if (t == sibling) {
            sibling = t.sibling;
            t.sibling = null;
            renumber();
            if (parent != null) {
                parent.numberOfChildren -= 1;
                parent.inform(REMOVE, t);
            } else {
                t.inform(REMOVE, t);
            }
            return true;
        }
        if (child != null) {
            if (child._removeDecendent(t)) {
                return true;
            }
        }
        if (sibling != null) {
            return sibling._removeDecendent(t);
        }
        return false;
    }
}
