package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.RelocatedPeerDisplayer;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Vector;

import jgl.Container;

import netscape.application.Application;
import netscape.application.Bitmap;

/**
 * Dinglet indicating a Peer's WhoDP URL has changed.
 * It offers to update the peer list with the new address.
 */
public class RelocatedPeerDinglet extends Dinglet {

  public static final String DINGLET_TYPE = "RelocatedPeer";
  public static final String DINGLET_KIND = "Relocated Peer";


  public String dingletType() {
    return DINGLET_TYPE;
  }
  public String dingletKind() {
    return DINGLET_KIND;
  }


  public Bitmap getIcon() {
    return (Bitmap.bitmapNamed(DingPrefs.elsewhereImage()));
  }

  PeerVizCard relocatedPeer;
  String newAddress;



  public RelocatedPeerDinglet() {}

  public RelocatedPeerDinglet(PeerVizCard relocatedPeer, String newAddress){
    this.relocatedPeer        = relocatedPeer;
    this.primaryPeer    = relocatedPeer;
    this.newAddress     = newAddress;
    this.parent         = (Main)Application.application();
    _synthesizeText();
  }

  private void _synthesizeText() {
    StringBuffer buf = new StringBuffer("<HTML>");

    String msg =  relocatedPeer.peerErrorMessage();
    msg = (msg == null) ? "" : new StringBuffer(" (").append(_escapeHTML(msg)).append(")").toString();

    buf.append("<BR>The following WhoDP URL has changed")
         .append(msg)
         .append(":<BR>\n&nbsp;&nbsp;&nbsp;&nbsp;")
         .append(_escapeHTML(relocatedPeer.getWhodpURL().toString()))
         .append("<P>\nThe new WhoDP URL is")
         .append(":<BR>\n&nbsp;&nbsp;&nbsp;&nbsp;")
         .append(_escapeHTML(newAddress)).append("<P>\n")
         .append("Update peer list with new address?");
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
  public void updateAssociatedPeer(){
    // construct the new PVC
    PeerVizCard newPeer = null;
    try {
      newPeer = PeerVizCard.cardFor(this.newAddress);
    } catch (MalformedURLException murle){
      Alert.notify("Bad new address. Update aborted.");
      return;
    }
    Debug.debugln("updateAssociatedPeer() newPVC created");
    ((Main)this.parent).getMainVizodex().removePeer(this.relocatedPeer);
    Vizodex others = ((Main)this.parent).getOthersVizodex();
    if (others != null){
      others.removePeer(this.relocatedPeer);
    }
    ((Main)this.parent).getMainAccessodex().forget(this.relocatedPeer);
    ((Main)this.parent).getMainVizodex().addPeer(newPeer);
    HistoryStore.getHistoryFile(newPeer).peerHistoryMerge(newPeer, this.relocatedPeer);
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
    EventDisplayer vpd = new RelocatedPeerDisplayer(this);
    vpd.show();
    super.openFrom(dinglet);
  }

  
}
