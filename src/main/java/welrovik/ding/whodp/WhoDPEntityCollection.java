/*
 * Abstract store of entities that can be looked up by global name or by local integer ID, with
 * subclasses supplying the storage. It also hands out local IDs from a counter and keeps the
 * EntityManager it was built with.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;

import java.util.Enumeration;
import java.util.Random;

abstract public class WhoDPEntityCollection {

  public EntityManager entityManager;
  int lastLocalIDNumber = -99;
  
  public WhoDPEntityCollection () {
    super();
  }
  
  public WhoDPEntityCollection (EntityManager em) {
    super();
    entityManager = em;
    // Integer division truncates toward zero, so 123456789 / 10000 * 10000 gives 123450000, and
    // the first ID handed out is 123450001.
    lastLocalIDNumber = (new Random()).nextInt() / 10000 * 10000;
                // random starting point, a multiple of 10000;
                // may be negative
  }
  
  public EntityManager getEntityManager () {
    return entityManager;
  }
  
  protected Integer getNextAvailableLocalID () {
    lastLocalIDNumber = lastLocalIDNumber + 1;
    // Zero is never returned: a counter at -1 steps to 0 and is bumped to 1. Past
    // Integer.MAX_VALUE the increment wraps to a negative value.
    if (lastLocalIDNumber == 0) {
      lastLocalIDNumber = 1;
    };
    return new Integer(lastLocalIDNumber);
  }
  
  public GuestedVizCard newGuestInstance () {
    return new GuestedVizCard ();
  }
  
  abstract public int size ();

  abstract public int getEntityCount ();

  abstract public void add(WhoDPEntity e);
  
  abstract public WhoDPEntity get (String globalName);
  
  abstract public WhoDPEntity get(Integer localID);

  abstract public WhoDPEntity remove (WhoDPEntity e);
  
  abstract public java.util.Enumeration entities ();
}
