package welrovik.util;

import java.io.PrintStream;

/**
 * Contains debugging control flags and facilities.
 */
public class Debug 
{
    public static final String NOTE= "Note: ";
    public static final String WARNING= "Warning: ";
    public static final String ERROR= "### ERROR: ";

	private Debug() {}

    /**
     * Gates the debug* methods, assert_, debugStack and println(String). println(String, int) and
     * print(String, int) ignore it.
     */
    public static boolean on = true;
    /**
     * A message prints only when its level is at least this. Every level-0 call prints at the
     * default of 0.
     */
    public static int level = 0; // messages below this level are suppressed
    
    
    // external streams for which output is duplicated.
    public static PrintStream[] ps = { System.out };
    
    /**
     * Grows the array by one, keeping System.out first. Adding a stream twice makes it print
     * twice.
     */
    public static void addDebugStream(PrintStream newPs) {
	System.out.println("adding debug stream: "+newPs);
	PrintStream newPss[] = new PrintStream[ps.length+1];
	System.arraycopy(ps, 0, newPss, 0, ps.length);
	newPss[newPss.length-1] = newPs;
	ps= newPss;
    }
    
    public static void println(String s, int l) {
	if (l >= level) {
	    for (int i=0; i<ps.length; i++)
		ps[i].println(s);
	    
	}
    }

    public static void print(String s, int l) {
	if (l >= level) {
	    for (int i=0; i<ps.length; i++)
		ps[i].print(s);
	}
    }

    public static void println(String s) {
	debugln(s, 0);
    }

    public static void print(String s) {
	debug(s);
    }

    public static void debugln(String s, int l) {
	if (on) { println(s, l); }
    }

    public static void debugln(String s) {
	debugln(s,0);
    }
    
    public static void debug(String s) {
	if (on) { print(s,0); }
    }

    public static void printException(Throwable e) {
	printException(e, false);
    }

    /**
     * Prints exception (if debugging is on.)
     */
    public static void printException(Throwable e, boolean printStackTrace)
    {
	// This message goes through debugln and is muted when on is false. The stack traces below
	// still print.
	println("Exception: "+ e.getClass().getName()
			   +"\nmessage: "+ e.getMessage());
	if (printStackTrace)
	    for (int i=0; i<ps.length; i++)
		e.printStackTrace(ps[i]);
    }

    /**
     * Prints stack trace (if debugging is on.)
     */
    public static void debugStack()
    {
	if (on) Thread.dumpStack();
    }

    public static void printStack() {
	debugStack();
    }

    /**
     * Prints message if condition fails (if debugging is on.)
     */
    public static void assert_(boolean condition, String message) 
    {
	if (on && !condition) {
	    println(message, 0);

	}
    }

    /**
     * Throws AssertionFailedException if condition fails (if debugging is on.)
     */
    public static void assertElseThrow(boolean condition, String message)
	throws AssertionFailedException
    {
	if (on && !condition) {
	    throw new AssertionFailedException(message);
	}
    }

}
