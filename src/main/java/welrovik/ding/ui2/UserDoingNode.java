/*
 * Tree node that shows and edits the local user's "doing" text, with a placeholder while the text
 * is empty.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.whodp.entities.VizCard;

public class UserDoingNode extends DoingNode{
	public static final Object NODE_TYPE = "USER_DOING_NODE";

	public static final String DEFAULT_TIP = "Your \"doing\" field";
	public UserDoingNode(TreeView tv)
	{
		super(tv);
	}
	public UserDoingNode(TreeView tv, VizCard card)
	{
		this(tv);
		setCard(card);
	}

	public String getText()
	{
		if (hasDoing())
			return doing();
		
		return "[Click to edit]";
	}
		
	/**
	 * Writes to the card only on a real change, so blank input or the placeholder text read back
	 * from getText() never gets stored.
	 */
	public void setText(String str)
	{
		if (!hasDoing()) {
			if (str == null || str.length() == 0 || str.equals("[Click to edit]"))
				return;
		}
		else if ( doing().equals( str ) ) return;
		
		getCard().setStringFor("doing", str);
	}

	public String getTip() 
	{
		if (hasDoing())
			return doing();
		
		return DEFAULT_TIP;
	}
	
	public boolean isEditable() {
		return true;
	}
	
	public boolean isVisible() {
		return true;
	}
	
	public Object nodeType() {
		return NODE_TYPE;
	}
}
