/*
 * Abstract tree node whose icon, label, font, color and status checks all read from a VizCard
 * model. getImage() picks an icon from the card's error, online, offline and connecting states,
 * preferring the card's own "icon" or "uicon" image where one resolves. Subclasses override the
 * status checks, such as isOnline() and isVerifiablyOffline(), to change which branch applies. An
 * icon-update command tells watchers the node changed, so the view can redraw it.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.Watchable;
import welrovik.ding.whodp.entities.VizCard;

import java.net.MalformedURLException;
import java.net.URL;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Image;
import netscape.application.Target;

/**
	Tree node backed by a VizCard model.
*/
public abstract class VizCardNode extends TreeNode implements Target
{
	protected static final String ICON_UPDATE = "iconUpdate";

	public VizCardNode(TreeView tv, VizCard card)
	{
		this(tv);
		setCard(card);
	}
	
	public VizCardNode(TreeView tv)
	{
		super(tv);
	}
	
	public VizCard getCard()
	{
		return (VizCard)getModel();
	}

	public void setCard(VizCard Card)
	{
		setModel(Card);
	}
	
	public String getTip() 
	{
		return null;
	}
	
	/**
	 * Order matters: unstable wins over online, online over offline, offline over connecting.
	 * Example: an erroneous, non-denied card without "uicon" whose retries are exceeded shows the
	 * error image even if its "on" flag is set.
	 */
	public Image getImage()
	{
		if (isUnstable()) {
			Image unconnectedIcon = getUnconnectedDataIcon();
			if (unconnectedIcon != null) {
				return unconnectedIcon;
			}
			
			if (isDenied()) {
				return Bitmap.bitmapNamed(DingPrefs.userDeniedImage());
			}
			else if (getCard().retriesExceeded()) {
				return Bitmap.bitmapNamed(DingPrefs.userErrorImage());
			}
			else {
				return Bitmap.bitmapNamed(DingPrefs.userConnectErrorImage());
			}
		}
		
		if (isOnline()) {
			Image dataIcon = getDataIcon();
			if (dataIcon != null) {
				return dataIcon;
			}
			if (isAvailable()) {
				return Bitmap.bitmapNamed(DingPrefs.userImage());
			}
			else {
				return Bitmap.bitmapNamed(DingPrefs.userBusyImage());
			}
		}
		
		if (isVerifiablyOffline()) {
			Image dataIcon = getDataIcon();
			if (dataIcon != null) {
				return dataIcon;
			}
			return Bitmap.bitmapNamed(DingPrefs.userOffImage());
		}
		
		if (isConnecting()) {
			return Bitmap.bitmapNamed(DingPrefs.userConnectingImage());
		}

		Image unconnectedIcon = getUnconnectedDataIcon();
		if (unconnectedIcon != null) {
			return unconnectedIcon;
		}
		return Bitmap.bitmapNamed(DingPrefs.userUnknownImage());
	}
	
	public Image getAltImage()
	{
		return getImage();
	}
	
	/**
	 * The "icon" key is only consulted for online or verifiably offline cards; "uicon" is used for
	 * unstable and otherwise unknown ones.
	 */
	public Image getDataIcon() {
		String iconSrc = getCard().stringFor("icon");
		if (iconSrc == null) {
			return null;
		}
		return getImageOfKey(iconSrc);
	}
    
    public Image getUnconnectedDataIcon() {
		String iconSrc = getCard().stringFor("uicon");
		if (iconSrc == null) {
			return null;
		}
		return getImageOfKey(iconSrc);
	}

    /**
     * A key starting with "/" names a bundled bitmap after the slash is dropped, so "/a.gif" loads
     * "a.gif"; any other key is read as a URL. A malformed URL gives null, which callers treat as
     * no custom icon.
     */
    protected Image getImageOfKey(String key) {
        Bitmap image = null;
		if (key.startsWith("/")) {
			image = Bitmap.bitmapNamed(key.substring(1));
		} else {
			try {
				image = Bitmap.bitmapFromURL(new URL(key));
			} catch (MalformedURLException ex) {
                return null;
            }
		}
        return image;
    }
	
	public String getText()
	{
		return getCard().getLocalName();
	}
	
    /**
	* Provides the font to be used to display user names.
	*
	* @return The font to be used to display user names.
	*/
	public Font getFont() {
		// Three tiers: online and available, online but busy, and everything else, including
		// unstable cards.
		if (isOnline() && isAvailable()) 
			return Font.fontNamed(DingPrefs.onlineFont());
		else if (isOnline())
			return Font.fontNamed(DingPrefs.busyFont());
		else
			return Font.fontNamed(DingPrefs.offlineFont());
	}

    public Color getColor() {
		if (isOnline() && isAvailable()) 
			return new Color(DingPrefs.onlineColor());
		else if (isOnline())
			return new Color(DingPrefs.busyColor());
		else	
			return new Color(DingPrefs.offlineColor());
	}

	/**
	* Used to determine whether a user is online.
	*
	* @return True if the user is online; false otherwise.
	*/
	public boolean isOnline() 
	{
		// An unstable card never counts as online, whatever its "on" flag says.
		if (!isUnstable() && getCard().boolFor("on")) 
			return true;
		
		return false;
	}
	
	public boolean isAvailable() {
		return getCard().isAvailable();
	}
	
	public String doing()
	{
		return getCard().stringFor("doing");
	}
	
	public boolean hasDoing()
	{
		String str = doing();
		if (str != null && str.length() > 0)
			return true;
		return false;
	}
	
	public String nickname()
	{
		return getCard().stringFor("alias");
	}
	
	public boolean isUnstable()
	{
		//  an erroneous card counts as unstable unless the error is that the peer
		//  is denying access
		if (getCard().isErroneous() && !isDenied()) 
			return true;
		else
			return false;
	}
	
	public boolean isDenied()
	{
		return getCard().isDenied();
	}
	
	public boolean isConnecting()
	{
		return getCard().isConnecting();
	}
	
	public boolean isSubscribed()
	{
		return getCard().isConnected();
	}
	
	public boolean isVerifiablyOffline()
	{			
		// Offline here means known: a connected card reporting not online, or a denied one; an
		// unconnected card gives false.
		if ((getCard().isConnected() && !getCard().isOnline()) ||
			getCard().isDenied()) 
			return true;
		
		return false;
	}
	
	public void doInfo()
	{
		new VizCardPropertiesDialog(getCard()).show();
	}
	
	public void performCommand(String cmd, Object param)
	{
		// Any other command is ignored.
		if (cmd.equals(ICON_UPDATE)) {
			// let watchers know the node has changed
			this.inform("change");
		}
		
	}
}
