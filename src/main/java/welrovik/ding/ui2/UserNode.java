/*
 * Tree node for the local user, backed by a HostedVizCard whose status drives the online and
 * offline checks. Setting the card also adds a UserDoingNode child for the user's "doing" text.
 * Its popup menu and commands connect or disconnect the user and update the idle monitor's revert
 * state.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.util.Vector;

import netscape.application.Application;
import netscape.application.Font;

/**
	Tree node representing the local user.
*/
public class UserNode extends VizCardNode
{
	public static final Object NODE_TYPE = "USER_NODE";
	public static final String DEFAULT_TEXT = "<user>";

	public static PopupMenu Menu = null;
	public static final String CONNECT_COMMAND = "Connect";
	public static final String DISCONNECT_COMMAND = "Disconnect";
	public static final String INFO_COMMAND = "Info";
	
	public UserNode(TreeView tv, HostedVizCard user)
	{
		this(tv);
		setUserCard(user);
	}
	
	public UserNode(TreeView tv)
	{
		super(tv);
	}

	public HostedVizCard getUserCard()
	{
		return (HostedVizCard)getModel();
	}
	
	/**
	 * Each call adds one more UserDoingNode child alongside replacing the model.
	 */
	public void setUserCard(HostedVizCard userCard)
	{
		setModel(userCard);
		addChild(new UserDoingNode(treeView, userCard));
	}

	public boolean isVerifiablyOffline()
	{
		// The host status decides this, not the parent's connection checks; a status that is
		// neither ASSUMED nor NOT_ASSUMED makes both this and isOnline() false.
		if (getUserCard().status() == HostedVizCard.NOT_ASSUMED) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isOnline()
	{
		if (getUserCard().status() == HostedVizCard.ASSUMED) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public String getTip()
	{
		if (hasDoing())
			return doing();
		return null;
		
	}
	
	public String getText()
	{
		String str = getCard().getLocalName();
		
		if (str==null || str.length()==0) {
			str = DEFAULT_TEXT;
		}
 		
		return str;
	}

    /**
	* Provides the font to be used to display user names.
	*
	* @return The font to be used to display user names.
	*/
	public Font getFont() {
		Font font = super.getFont();
		return new Font(font.name(),font.style(), font.size());
	}

	public void open(int x, int y)
	{
		if (getUserCard().isConnected())
			doInfo();
	}
	
	protected PopupMenu getNodeMenu()
	{
		// One menu is shared by all user nodes and built on first use; each call then refreshes
		// its items for this node's connection state.
		if (Menu == null) {
			Menu = new PopupMenu();
			new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(DingPrefs.userImage()), "Info...", INFO_COMMAND);
			Menu.layout();
		}
		
		boolean connected = getUserCard().isConnected();
		
		// The item may be absent, so the lookup is checked for null before its state is set.
		DynamicPopupMenuItem connectMI = (DynamicPopupMenuItem)Menu.itemNamed(CONNECT_COMMAND);
		if (connectMI != null) {
			connectMI.setState((connected) ? (short)1 : (short)0);
		}
		
		PopupMenuItem infoMI = Menu.itemNamed(INFO_COMMAND);
		if (infoMI != null) {
			infoMI.setEnabled(connected);
		}
		
		return Menu;
	}
	
	public Object nodeType() {
		return NODE_TYPE;
	}
	
	public void performCommand(String cmd, Object param)
	{
		new Vector();
		getCenterPoint();
		Main app = (Main)Application.application();
		MainWindow mainWindow = app.getMainWindow();
		UserActivityMonitor monitor = UserActivityMonitor.defaultUserActivityMonitor();
		
		if (cmd.equals(CONNECT_COMMAND)) {
			app.userConnect();

			// The monitor is null until one has been constructed. After connecting, the monitor's
			// revert state follows the busy button, so returning from idle restores busy or
			// available.
			if (monitor != null && mainWindow != null) {
				monitor.setRevertState(mainWindow.getBusyButtonState() ? UserActivityMonitor.BUSY : UserActivityMonitor.AVAILABLE);
			}
		}
		else if (cmd.equals(DISCONNECT_COMMAND)) {
			app.userDisconnect();

			if (monitor != null) {
				// With an OFFLINE revert state, the monitor sends no offline notice and no notice
				// on return from idle.
				monitor.setRevertState(UserActivityMonitor.OFFLINE);
			}
		}
		else if (cmd.equals(INFO_COMMAND))
			doInfo();
		else
			super.performCommand(cmd, param);
	}
}
