/*
 * Callback interface the service notifies when a relinquish starts, when it ends in one of three
 * ways, and when the service starts.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.GuestedVizCard;

public interface WhoDPServiceWatcher {
  public void relinquishStart(GuestedVizCard gvc);
  public void relinquishEndRequest(GuestedVizCard gvc);
  public void relinquishEndError(GuestedVizCard gvc);
  public void relinquishEndRepossess(GuestedVizCard gvc);
  public void serviceStart();
}
