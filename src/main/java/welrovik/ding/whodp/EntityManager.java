/*
 * Holds the entity collection and routes entity-bound messages to the entity each one names.
 * getTargetFor looks up sessionless messages by string path and the rest by integer ID. On a miss
 * it sends the not-found reply itself, so each handler simply returns. Adding an entity gives it a
 * back-reference to this manager, and removing it clears that reference.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;

public class EntityManager implements ToEntityMessageHandler {

    public WhoDPService service;
    /**
     * Not set by the constructor; it must be assigned before any add, remove, lookup or dispatch.
     */
    public WhoDPEntityCollection entities;

    public EntityManager(WhoDPService service) {
        this.service = service;
    }

    public WhoDPService getWhodpService() {
        return  service;
    }

    /**
     * The back-reference is set before insertion; remove undoes both steps.
     */
    public void add (WhoDPEntity entity) {
        entity.setEntityManager (this);
        entities.add(entity);
    }

    public void remove (WhoDPEntity entity) {
        entity.setEntityManager (null);
        entities.remove(entity);
    }

    public WhoDPEntity entityAtPath (String path) {
        return entities.get(path);
    }

    public GuestedVizCard newGuestInstance () {
        return  entities.newGuestInstance();
    }

    public void subscribeMessage (SubscribeMessage msg) {
        ToEntityMessageHandler entity = getTargetFor(msg);
        if (entity == null)
            return;
        entity.subscribeMessage(msg);
    }

    public void relinquishMessage (RelinquishMessage msg) {
        ToEntityMessageHandler entity = getTargetFor(msg);
        // Unlike the other handlers, a miss here is also logged with the target string and sender
        // IP. The not-found reply has already been sent by getTargetFor.
        if (entity == null) {
            service.whodpLog("rel 404", msg.getTargetEntityString(),
                    msg.peerAddress.ip);
            return;
        }
        entity.relinquishMessage(msg);
    }

    public void verifyMessage (VerifyMessage msg) {
        ToEntityMessageHandler entity = getTargetFor(msg);
        if (entity == null)
            return;
        entity.verifyMessage(msg);
    }

    public void unsubscribeMessage (UnsubscribeMessage msg) {
        ToEntityMessageHandler entity = getTargetFor(msg);
        if (entity == null)
            return;
        entity.unsubscribeMessage(msg);
    }

    public void resumeMessage (ResumeMessage msg) {
        ToEntityMessageHandler entity = getTargetFor(msg);
        if (entity == null)
            return;
        entity.resumeMessage(msg);
    }

    public void pingMessage (PingMessage msg) {
        ToEntityMessageHandler entity = getTargetFor(msg);
        if (entity == null)
            return;
        entity.pingMessage(msg);
    }

    /**
     * Sessionless messages carry a path and the rest a local ID, matching the collection's two
     * lookup overloads. The not-found reply goes out through the message's own service.
     */
    public WhoDPEntity getTargetFor (WhoDPMessage msg) {
        WhoDPEntity entity;
        if (msg.isSessionless())
            entity = entities.get(msg.getTargetEntityString());
        else
            entity = entities.get(msg.getTargetEntityID());
        if (entity == null) {
            ReplyMessage reply = ReplyMessage.notFoundFor(msg);
            msg.service.sendSimple(reply);
            return  null;
        }
        return  entity;
    }

}
