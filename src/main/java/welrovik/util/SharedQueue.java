package welrovik.util;

import jgl.Queue;

/**
 A SharedQueue is similar to a Queue but is set up for a multi thread system.  I recommend that it become a singleton.
 */

public class SharedQueue extends Queue
{
	public SharedQueue() {}
	
	//pop() is where we're hung up:
	//if there's nothing to take, we'll keep looping.
	public synchronized Object pop()
	{
		// Re-checks after every wake, because another popper may have taken the item. Interrupts
		// are ignored, so pop waits until there is an item.
		while ( isEmpty() )
			try
			{
			   this.wait(); // Hang the app up waiting
			}
			catch ( InterruptedException exception ) {};
		return super.pop();
	}

	public synchronized void push(Object object)
	{
		// Wakes all waiters. Those that find the queue empty again go back to waiting.
		super.push(object);
		//belay that next item.  There's something to take.
		notifyAll();
	}

}
