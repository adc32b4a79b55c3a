package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.UnavailablePeerDisplayer;
import welrovik.ding.whodp.entities.VizCard;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import jgl.Container;

import netscape.application.Application;
import netscape.application.Bitmap;

/**
 * Dinglet was served up, indicating a Peer's WhoDP is
 * for some reason unavailable. It asks whether this
 * Peer ought to be *deleted* from the main
 * Vizodex.
 */
public class UnavailablePeerDinglet extends Dinglet {

  public static final String DINGLET_TYPE = "UnavailablePeer";
  public static final String DINGLET_KIND = "Unavailable Peer";
  
  
  public String dingletType() {
    return DINGLET_TYPE;
  }
  public String dingletKind() {
    return DINGLET_KIND;
  }
  
  
  public Bitmap getIcon() {
    return (Bitmap.bitmapNamed(DingPrefs.unavailableImage()));
  }
  
  PeerVizCard unavailablePeer;
  
  public UnavailablePeerDinglet() {}
  
  public UnavailablePeerDinglet(PeerVizCard unavailablePeer){
    this.unavailablePeer = unavailablePeer;
    this.primaryPeer  = unavailablePeer;
    this.parent       = (Main)Application.application();
    _synthesizeText();
  }

  private void _synthesizeText() {
    StringBuffer buf = new StringBuffer("<HTML>");

    String msg = unavailablePeer.peerErrorMessage();
    msg = (msg == null) ? "" : new StringBuffer(" (").append(_escapeHTML(msg)).append(")").toString();

    buf.append("<BR>The following WhoDP URL is invalid")
         .append(msg)
         .append(":<P>\n&nbsp;&nbsp;&nbsp;&nbsp;")
         .append(_escapeHTML(unavailablePeer.getWhodpURL().toString()))     
         .append("<P>\n")
         .append("Delete this invalid entry from peer list?");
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
    
  /**
   * Carries out the actual action the Dinglet's message suggests. It's
   * here because it may be called directly by client code.
   */
  public void deleteAssociatedPeer(){
    ((Main)this.parent).getMainVizodex().removePeer(this.unavailablePeer);
    return;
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
    EventDisplayer vpd = new UnavailablePeerDisplayer(this);
    vpd.show();
    super.openFrom(dinglet);
  }
}
