/*
 * Entity collection backed by two JGL hash maps, one keyed by local URI and one by local ID, which
 * add and remove keep in step. An entity that has no local ID gets the next free one before it is
 * indexed.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.WhoDPEntity;

import java.util.Enumeration;

import jgl.HashMap;

public class HashMapEntityCollection extends WhoDPEntityCollection {

    public int size () {
        return  entitiesByURI.size();
    }

    public HashMapEntityCollection () {}    // default constructor

    public HashMapEntityCollection (EntityManager entityManager) {
        super(entityManager);
    }

    HashMap entitiesByURI = new HashMap();
    HashMap entitiesByLocalID = new HashMap();

    /**
     * The ID has to be set first because it is the key for the second map.
     */
    public void add (WhoDPEntity entity) {
        if (entity.localID() == null)
            entity.setLocalID(getNextAvailableLocalID());
        entitiesByURI.add(entity.localURI(), entity);
        entitiesByLocalID.add(entity.localID(), entity);
    }

    public WhoDPEntity get (String path) {
        return  (WhoDPEntity) entitiesByURI.get(path);
    }

    public WhoDPEntity get (Integer id) {
        return  (WhoDPEntity) entitiesByLocalID.get(id);
    }

    public WhoDPEntity remove (WhoDPEntity entity) {
        entitiesByURI.remove(entity.localURI());
        return (WhoDPEntity) entitiesByLocalID.remove(
                entity.localID());
    }

    /**
     * Enumerates the values of the URI map, which both count methods also read.
     */
    public Enumeration entities () {
        return  entitiesByURI.elements();
    }

    public int getEntityCount () {
        return  entitiesByURI.size();
    }

}
