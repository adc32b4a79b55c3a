/*
 * Keeps a map whose own changes become RepliDeltas sent to watchers by wiseInform("repli"), and
 * which replays such deltas through applyRepli. WatchableDict's mutators call dictInform, which
 * informs plain watchers and then builds the delta. Any WatchableDict stored as a value is watched
 * by this dict, so its deltas return through wiseNotice and are wrapped as "nest" deltas.
 */
package welrovik.ding.util;

import welrovik.util.Debug;

import java.util.Dictionary;
import java.util.Enumeration;

import jgl.HashMap;
import jgl.Pair;

/**
 * A ReplicatedDict is a subclass of HashMap, and for every
 * operation on this, it broadcasts the change as a RepliDelta
 * so that other ReplicatedDicts can apply it.
 */

public class ReplicatedDict
extends WatchableDict
implements Replicant, WatcherI {

	public String primaryKey; // key whose value identifies a nested dict in "nest" deltas

  public ReplicatedDict() {
    super();
  }


  /**
   * Fills the map through add so nested WatchableDicts get watched; the new dict has no watchers
   * yet, so nothing is broadcast.
   */
  public ReplicatedDict(HashMap other) {
    super();
    Enumeration theirs = other.begin();
		while (theirs.hasMoreElements()) {
			Pair p = (Pair) theirs.nextElement();
			add(p.first,p.second);
		}
  }


  public synchronized Object put(Object key, Object value) {
    Object val = super.put(key, value);               
    if(value instanceof WatchableDict) {
      watch((WatchableI)value);
    }
    // Skipping ignore when the same child is put again keeps the subscription that watch just
    // renewed.
    if(val instanceof WatchableDict && val != value) {
      ignore((WatchableI)val);
    }
    return val;  
  }   

	public synchronized Object add(Object pair) {
		Object val = super.add(pair);
		Object value = ((Pair)pair).second;
		if (val == null) {
			if (value instanceof WatchableDict) {
				watch((WatchableI)value);
			}
		}
		return val;
	}

  public synchronized Object add(Object key, Object value) {
    Object val = super.add(key,value);
    if (val == null) {
      if (value instanceof WatchableDict) {
				watch((WatchableI)value);
			}
		}
    return val;
  }


  /** Watch me go!
    */
    public synchronized Object remove(Object key) {
      // Values are gathered before removal because the key has none afterwards.
      Enumeration e = values(key);
      Object val = super.remove(key);
      if (val != null) {
        while(e.hasMoreElements()) {
          Object nextVal = e.nextElement();
          if(nextVal instanceof WatchableI) {
            ignore((WatchableI)nextVal);
          }
        }
      }
      return val;
    }


  public void dictInform(String type, Object info) {
    super.dictInform(type,info);
    repliInform(type,info);
  }

  /**
   * data must be a Pair, as WatchableDict's mutators pass; the change name becomes the delta type
   * that applyRepli dispatches on.
   */
  public void repliInform(String type, Object data) {
		RepliDelta mod = new RepliDelta();
		mod.type = type;
		mod.key = ((Pair)data).first;
		mod.value = ((Pair)data).second;
    wiseInform("repli",mod);
  }

  /**
   * Replays through the public mutators, so each replay broadcasts a fresh delta; for "nest",
   * mod.key must find a ReplicatedDict here.
   */
  public void applyRepli(RepliDelta mod) {
		if (mod.type.equals("nest")) {
			((ReplicatedDict)get(mod.key)).applyRepli((RepliDelta)mod.value);
		} else if (mod.type.equals("put")) {
			put(mod.key, mod.value);
		} else if (mod.type.equals("add")) {
			add(mod.key, mod.value);
		} else if (mod.type.equals("remove")) {
			remove(mod.key);
		} else {
			Debug.println("@@@ ReplicatedDict::applyRepli bad type: " + mod.type);
		}
	}

  public void applyRepli(Replicant src, RepliDelta mod) {
    applyRepli(mod);
  }

  // WatcherI implementation
  public void notice(WatchableI t) {}
  /**
   * Plain notices from children end in the empty notice, so only wiseNotice deltas are forwarded.
   */
  public void notice(WatchableI t, String str) {
    notice(t);
  }    

  public void notice(WatchableI t, String str, Object info) {
    notice(t, str);
  }   

  public void wiseNotice(WatchableI t, String str, Object info) {
    noticeFromSubdict(t, str, info);
  }    

  public void watch(WatchableI t) {
    t.addWatcher(this);
  }

  public void ignore(WatchableI t) {
    t.removeWatcher(this);
  }

  public void noticeFromSubdict(WatchableI t, String str, Object info) {
    RepliDelta mod = new RepliDelta();
    mod = new RepliDelta();
    mod.type = "nest";
    
    // Example: with primaryKey "id" and a child holding id "a" stored under "a", the child's put
    // gives a nest delta keyed "a", which applyRepli resolves with get("a").
    mod.key = ((Dictionary)t).get(primaryKey);
    mod.value = (RepliDelta)info;
		wiseInform("repli",mod);
  }

  
  /**
   * The copy shares the same value objects, watches nested dicts itself, and starts without
   * watchers.
   */
  public synchronized Object clone() {
    ReplicatedDict o = new ReplicatedDict();
    o.primaryKey = primaryKey;
    Enumeration elements = begin();
    while (elements.hasMoreElements()) {
      Pair e = (Pair)elements.nextElement();
      o.add(e.first,e.second);
    }
    return o;
  }
}
