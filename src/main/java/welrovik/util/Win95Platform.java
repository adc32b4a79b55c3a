/*
 * Win32 variant that loads the native library when the class loads, printing any failure instead
 * of throwing, and asks native code whether the user is idle.
 */
package welrovik.util;

public class Win95Platform extends Win32Platform {

    static {
		try {
			System.loadLibrary("bin/win32/ding");  // assume always in bin subdir
		}
		catch (Error e)
		{
			System.out.println("###ERROR Win95: " + e);
		}
		catch (Exception e)
		{
			System.out.println("###EXCEPTION Win95: " + e);
		}
    }

    public native boolean isUserIdle();
}
