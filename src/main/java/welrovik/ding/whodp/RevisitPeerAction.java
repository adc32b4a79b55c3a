/*
 * Queued action that calls revisit on the stored peer when the queue runs it.
 */
package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;

public class RevisitPeerAction extends QueuedAction  {

    public WhoDPPeer peer;

    public RevisitPeerAction (WhoDPPeer peer) {
        this.peer = peer;
    }

    public void doIt() {
        peer.revisit();
    }

}
