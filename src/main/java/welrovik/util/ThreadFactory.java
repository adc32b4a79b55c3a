/*
 * Declares one hook that wraps a given Runnable in a Thread.
 */
package welrovik.util;

public interface ThreadFactory
{
	public Thread newThread(Runnable runnable);
}
