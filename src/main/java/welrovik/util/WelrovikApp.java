package welrovik.util;

/**
 * An WelrovikApp is an application whose session can be ended.
 *
 */
public interface WelrovikApp {

/**
 * Returns <code>true</code> if conditions exist that allow the
 * application to be terminated.
 * 
 * @return <code>true</code> if application can be terminated.
 */
public boolean sessionMayEnd();

/**
 * Ends the application.
 */
public void endSession();

}
