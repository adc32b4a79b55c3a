package welrovik.ding.client;

import welrovik.ding.whodp.entities.HostedVizCard;

import java.net.URL;

/**
 * Interface for a non-dinglet object that can deal with a variety of
 * assorted dingy (dinglety? dinglified?) needs.
 */

public interface DingletHarness
{
    /**
     * Its WhoDP URL decides which requests a dinglet accepts.
     */
    public HostedVizCard hostedVizCard();

    public PeerVizCard cardForURL(URL targetURL);

    public void addPending(Dinglet dinglet);

    public void handledDinglet(Dinglet dinglet);

    public void acceptFile(String errBody);

    /**
     * Turns the stored primary peer URL back into a card when dinglets are reconstituted.
     */
    public PeerVizCard findPeer(URL peerURL);

    public void alertError(String alertText);

    public void alertNotify(String alertText);

} /* DingletHarness */
