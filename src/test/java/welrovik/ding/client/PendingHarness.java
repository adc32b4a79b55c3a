package welrovik.ding.client;

import java.net.URL;
import java.util.Vector;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.HostedVizCard;

/**
 * Main as the DingletHarness of one user in a test, never run: its own card and an idle WhoDP
 * service. A dinglet it is given is queued on its peer's card as Main.addPending does, and kept
 * for the test. The last one made is Application.application().
 */
public class PendingHarness extends Main {
	private final Vector pending = new Vector();

	public PendingHarness(String whodpUrl) throws Exception {
		whodpService = new WhoDPService();	// installs the whodp URL handler
		myCard = new HostedVizCard();
		myCard.setWhodpURL(new URL(whodpUrl));
	}

	public void addPending(Dinglet dinglet) {
		dinglet.primaryPeerCard().addPendingEvent(dinglet);
		synchronized (pending) {
			pending.addElement(dinglet);
			pending.notifyAll();
		}
	}

	/** The next dinglet given to this harness, or null after the time. */
	public Dinglet nextPending(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (pending) {
			while (pending.isEmpty() && System.currentTimeMillis() < end)
				pending.wait(100);
			if (pending.isEmpty())
				return null;
			Dinglet d = (Dinglet)pending.firstElement();
			pending.removeElementAt(0);
			return d;
		}
	}
}
