/*
 * Keeps one WhoDPPeer per peer address and routes sessionful messages to it. A peer is created
 * when its first session is added, taking its generation from that session, and is removed only
 * when the exact stored instance is passed back. Incoming messages update the peer's activity
 * time, and a message carrying a newer generation flips the peer first. A message for an unknown
 * address gets a not-found reply from getTargetFor, while sessionless and reply handlers have
 * empty bodies.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;

import jgl.HashMap;

public class PeerManager implements WhoDPMessageHandler {

    WhoDPService service;
    HashMap peers;

    public PeerManager(WhoDPService service) {
        this.service = service;
        peers = new HashMap();
    }

    public synchronized void removePeer (WhoDPPeer peer) {
        // Only the stored instance is removed; a different peer object under the same address
        // stays in place and is reported with a stack trace.
        WhoDPPeer inPeers = peerForAddress(peer.peerAddress);
        if (inPeers == null)
            return;
        else if (inPeers == peer)
            peers.remove(peer.peerAddress);
        else {
            Debug.printStack();
            Debug.debugln("PeerManager.removePeer() error: please report.");
        }
    }

    public synchronized void addSession (Session session) {
        WhoDPPeer peer = peerForAddress(session.peerAddress);
        // A new peer's activity is noted at creation, so it starts with a current timestamp.
        if (peer == null) {
            peer = new WhoDPPeer(service);
            peer.peerAddress = session.peerAddress;
            peer.whodpGeneration = session.clientGeneration();
            peers.put(peer.peerAddress, peer);
            peer.noteActivity();
        }
        peer.addSession(session);
    }

    public synchronized void removeSession (Session session) {
        WhoDPPeer peer = peerForAddress(session.peerAddress);
        if (peer == null)
            return;
        peer.removeSession(session);
    }

    public WhoDPPeer peerForAddress (WhoDPPeerAddress peerAddress) {
        return  (WhoDPPeer) peers.get(peerAddress);
    }

    public long lastPeerActivity (WhoDPPeerAddress peerAddress) {
        WhoDPPeer peer = (WhoDPPeer) peers.get(peerAddress);
        // Unknown addresses report 0, the epoch, so the time elapsed since then is the whole
        // current clock value.
        if (peer == null)
            return  0L;
        return  peer.lastActivityTime;
    }

    public void notePeerMessage (WhoDPMessage msg) {
        WhoDPPeer peer = peerForAddress(msg.peerAddress);
        // Messages from addresses with no peer are ignored here; this manager creates peers only
        // in addSession.
        if (peer == null)
            return;
            // peers have generations, handled here
        if (peer.whodpGeneration < msg.getWhodpGeneration()) {
            peer.flipToNewGeneration (msg);
        }
        peer.noteActivity (msg);
    }

    /**
     * Shared by the sessionful handlers below, which return quietly on null because the reply has
     * already been sent.
     */
    public WhoDPPeer getTargetFor (WhoDPMessage msg) {
            // unknown peer: answer with a not-found reply
        WhoDPPeer peer = peerForAddress(msg.peerAddress);
        if (peer == null) {
            ReplyMessage reply = ReplyMessage.notFoundFor(msg);
            msg.service.sendSimple(reply);
            return  null;
        }
        return  peer;
    }

        //  SESSIONLESS MESSAGE HANDLERS (not handled by peers)

    public void subscribeMessage (SubscribeMessage msg) {
    }

    /**
     * These sessionless handlers have empty bodies, so such messages have no effect here.
     */
    public void relinquishMessage (RelinquishMessage msg) {

    }

    public void verifyMessage (VerifyMessage msg) {

    }

        //  SESSIONFUL MESSAGE PROCESSING

    public void replyMessage (ReplyMessage reply) {
        return;
    }

    /**
     * Each sessionful handler finds the peer by sender address, not by target entity.
     */
    public void updateMessage (UpdateMessage msg) {
        WhoDPPeer peer = getTargetFor(msg);
        if (peer == null)
            return;
        peer.updateMessage(msg);
    }

    public void desubscribeMessage (DesubscribeMessage msg) {
        WhoDPPeer peer = getTargetFor(msg);
        if (peer == null)
            return;
        peer.desubscribeMessage(msg);
    }

    public void unsubscribeMessage (UnsubscribeMessage msg) {
        WhoDPPeer peer = getTargetFor(msg);
        if (peer == null)
            return;
        peer.unsubscribeMessage(msg);
    }

    public void resumeMessage (ResumeMessage msg) {
        WhoDPPeer peer = getTargetFor(msg);
        if (peer == null)
            return;
        peer.resumeMessage(msg);
    }

    public void depublishMessage (DepublishMessage msg) {
        WhoDPPeer peer = getTargetFor(msg);
        if (peer == null)
            return;
        peer.depublishMessage(msg);
    }

    public void pingMessage (PingMessage msg) {
        WhoDPPeer peer = getTargetFor(msg);
        if (peer == null)
            return;
        peer.pingMessage(msg);
    }

}
