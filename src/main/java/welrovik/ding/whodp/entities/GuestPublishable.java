/*
 * Adds to Publishable a relinquished flag, the relinquishing URL and a marker.
 */
package welrovik.ding.whodp.entities;

public interface GuestPublishable extends Publishable {
    public final static Object RELINQUISHED = new Object();
    
    public boolean isRelinquished();
    public String relinquishURLString();
}
