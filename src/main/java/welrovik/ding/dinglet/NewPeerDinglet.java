package welrovik.ding.dinglet;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.NewPeerDisplayer;
import welrovik.ding.whodp.entities.VizCard;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import jgl.Container;

import netscape.application.Application;
import netscape.application.Bitmap;

/**
 * The New Peer Dinglet arrives when a new Peer attempted
 * to observe this Peer's status.
 * It tells whether the observation was allowed or denied and lets the
 * user allow or deny the Peer, making these changes directly on the
 * Accessodex it was handed.
 */
public class NewPeerDinglet extends Dinglet {

  public static final String DINGLET_TYPE = "NewPeer";
  public static final String DINGLET_KIND = "New Peer";



  public static void install(){
    // register this class as a handler of type NewPeer
    PeerCPRegistry.setHandler("NewPeer", new NewPeerDinglet().getClass());
  }

  /* from Dinglet */

  public String dingletType() {
    return DINGLET_TYPE;
  }
  public String dingletKind() {
    return DINGLET_KIND;
  }


  public Bitmap getIcon() {
    return (Bitmap.bitmapNamed(DingPrefs.watcherImage()));
  }




  boolean wasAllowed = false;
  PeerVizCard newPeer = null;
  Accessodex accessodex = null;

  public NewPeerDinglet() {}

  public NewPeerDinglet(PeerVizCard newPeer, boolean wasAllowed,
                         Accessodex accessodex, DingletHarness parent){
    this.parent = parent;
    this.newPeer = newPeer;
    this.primaryPeer = newPeer;
    this.wasAllowed = wasAllowed;
    this.accessodex = accessodex;
    _synthesizeText();
  }

  public boolean wasAllowed(){
    return wasAllowed;
  }

  private void _synthesizeText() {
    StringBuffer buf = 
      new StringBuffer( 
        "<HTML>A new peer attempted to observe your online status. " +
        "Observation was <B>"
      ).append(wasAllowed ? "allowed" : "denied").append("</B>. " +
        "You may accept or reverse this setting.<P><BR>"
      ).append("<B>WhoDP: </B> ").append(_escapeHTML(newPeer.getWhodpURL().toString())).
       append("<BR>").
       append("<B>name: </B>").append(_escapeHTML(newPeer.stringFor("cn"))).append("<BR>").
       append("<B>email: </B>").append(_escapeHTML(newPeer.stringFor("mail")));
    messageText = buf.toString();
  }

  private static String _escapeHTML(String s) {
    if (s == null) return null;
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }


  // carries out the action from the Dinglet but you can
  // call directly as well
  public void allowAssociatedPeer() {
    allowAssociatedPeer(false);
  }
  
  /**
   * Allows the associated peer in the Accessodex and, if
   * addAsPeer is true, also adds them as a peer.
   */
  public void allowAssociatedPeer(boolean addAsPeer) {
    accessodex.allow(this.newPeer);
    if (addAsPeer) addAsPeer();
  }

  // carries out the action from the Dinglet but you can
  // call directly as well
  public void denyAssociatedPeer() {
    accessodex.deny(this.newPeer);
  }


  /**
   * Adds the associated peer to the top of the main vizodex.
   * Also removes them from the others vizodex, if there is one.
   */
  public void addAsPeer() {
    Main main = (Main)Application.application();
    Vizodex mainVdx = main.getMainVizodex();

    mainVdx.addPeerTop(this.newPeer);

    Vizodex others = main.getOthersVizodex();
    if (others != null) {
      others.removePeer(this.newPeer);
    }
  }

  /**
   * Needed because of the Dinglet protocol
   */
  public void initiate(VizCard myVizcard){}

  /**
   * Needed because of the Dinglet protocol
   */
  public void initiate(Container transportCon){
    // this has no use for the transport container
  }

  /**
   * Needed because of the Dinglet protocol
   */
  public PeerCPResponse handleRequest(PeerCPRequest peerRequest){
    return null;
  }

  /**
   * Needed because of the Dinglet protocol
   */
  public void takeOverStreams(InputStream in, OutputStream out){
    return;
  }

  /**
   * Needed because of the Dinglet protocol
   */
  public void send(){}

  /**
   * Needed because of the Dinglet protocol
   */
  public void compose(DingletHarness harness, Vector attachments){}

  /**
   * Shows this Dinglet's displayer on the screen
   */
  public void openFrom(Dinglet dinglet){
    EventDisplayer nvd = new NewPeerDisplayer(this);
    nvd.show();
    super.openFrom(dinglet);
  }

}
