package welrovik.ding.whodp;

import jgl.HashMap;

// policy on who can subscribe to what, etc.

public interface WhoDPAccessPolicy {
  /**
   * True if the subscriber with this gid may subscribe, given subData.
   */
  boolean allowsSubscriptionFor (String gidOfSubscriber, HashMap subData);
}
