package welrovik.ding.chat;

import welrovik.ding.whodp.entities.VizCard;

import jgl.Container;

/**
 * Manages the links to the chat peers.
 */
public interface PeerLinkManager {
  /**
   * Make a given engine the chat engine for this link manager
   */
  public void setEngine(ChatEngine ce);

  /**
   * @return   The chat engine assigned to this link manager.
   */
  public ChatEngine getEngine();

  /**
   * @return   This link manager's peers.
   */
  public Container getPeers();

  /**
   * Destroy a link.
   */
  public void severLinkToPeer(VizCard peer);

  /**
   * Send an event to a peer.
   *
   * @param target  Who to send to.
   * @param ce      The chatevent to send
   */
  public void send(VizCard target, ChatEvent ce);

  /**
   * Send an event to every peer held in targets. The other overloads send to a single peer or to
   * all of this manager's peers.
   */
  public void send(Container targets, ChatEvent ce);

  /**
   * Send an event to all peers.
   */
  public void send(ChatEvent ce);

  /**
   * We're leaving the room. Tear down any connections.
   */
  public void leave();
}
