/*
 * Accepts every WhoDP message; for a subscribe message it first records the sender's address as
 * the published-to IP on the sender's PeerVizCard, creating that card if needed, and only logs a
 * malformed sender URL.
 */
package welrovik.ding.client;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.WhoDPVerifier;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.Debug;

import java.net.MalformedURLException;

public class PeerWhoDPVerifier extends WhoDPVerifier {
	public PeerWhoDPVerifier(WhoDPService service) {
		super(service);
	}
	
	public boolean verifyOriginator(WhoDPMessage aMessage) {
		
		if (aMessage instanceof SubscribeMessage) {
			try {
				PeerVizCard.cardFor(aMessage.getWhodpFrom()).setPublishedToIP(aMessage.peerAddress.ip);
			} catch (MalformedURLException e) {
				Debug.debugln("### PeerWhoDPVerifier.verifyOriginator(): malformed URL ["+aMessage.getWhodpFrom()+"]");
			}
		}
		return true;
	}
}
