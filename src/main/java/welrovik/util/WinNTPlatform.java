/*
 * NT counterpart of the Win95 class: its static block loads the same native library, logging
 * errors so class loading still succeeds, and idle sensing is native.
 */
package welrovik.util;

public class WinNTPlatform extends Win32Platform
{
    static {
		try {
			System.loadLibrary("bin/win32/ding");  // assume always in bin subdir
		}
		catch (Error e)
		{
			System.out.println("###ERROR WinNT: " + e);
		}
		catch (Exception e)
		{
			System.out.println("###EXCEPTION WinNT: " + e);
		}
    }

    public native boolean isUserIdle();
}
