package welrovik.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/** JavaTester: A tool used to test the current Java environment (JRE)
 *  properties and produce a report of these properties.  The user must
 *  supply the path of the report file (along the command line),
 *  otherwise the tool will report usage and exit.
 */
public class JavaTester
{
    // state names
    static final String INITIALIZE = "Initialize";
    static final String OPEN_REPORT_FILE = "OpenReportFile";
    static final String REPORT_JAVA_VERSION = "ReportJavaVersion";
    static final String CLOSE_REPORT_FILE = "CloseReportFile";
    static final String EXIT = "Exit";

    // state variables
    private static String _reportFilePath;
    private static FileOutputStream _reportFileOutput; 
    private static PrintStream _reportPrint;

    /** Main: Executed using the following command
     *  <br>
     *  jre -cp JavaTester <report file path>
    ***************************************************************************/
    public static void main(String args[])
    {
        // Order matters: each step relies on static fields set by the one before.
        _parseArgs(args);
        _openReportFile();
        _reportJavaVersion();
        _closeReportFile();
        // Explicit exit, with status 0.
        System.exit(0);
    }

    // Private Methods
    // __________________________________________________________________________

    /** Parse the command line arguments
     *  <br><br>
     *  @param aryArgs - String array (command line arguments)
    ***************************************************************************/
    static void _parseArgs(String[] aryArgs)
    {
        // Exactly one argument is accepted. Any other count prints usage and exits.
        if (aryArgs.length != 1)
        {
            System.out.println("Invalid Number of Arguments");
            System.out.println();
            _displayUsage();
            // Exit status is 0 here too, the same as a successful run.
            System.exit(0);
        }
        else
            _reportFilePath = aryArgs[0];
    }

    // Open the report file for writing
    static void _openReportFile()
    {
        try {
            File fileReport = new File(_reportFilePath);
            // Any earlier report is deleted first, so each run writes a fresh file.
            if (fileReport.exists())
                fileReport.delete();
            _reportFileOutput = new FileOutputStream(fileReport);
            _reportPrint = new PrintStream(_reportFileOutput);
        } catch (Exception e) {
            System.out.println("Couldn't open report file!!!");
            System.out.println("Exception: " + e);
            System.exit(0);
        }
    }

    // Write the version and vendor number of the current Java Runtime
    // Environment (JRE) to the report (a text file)
    static void _reportJavaVersion() 
    {
        // CRLF is written explicitly, so line endings are the same on every platform.
        _reportPrint.print("Java Runtime Version: " + System.getProperty("java.version")
            + "\r\n");
        _reportPrint.print(" Java Runtime Vendor: " + System.getProperty("java.vendor")
            + "\r\n");
    }

    // Close the file used to store the report
    static void _closeReportFile()
    {
        try {
            // Closing the PrintStream also closes the FileOutputStream it wraps. The second close
            // finds it already closed.
            _reportPrint.close();
            _reportFileOutput.close();
        } catch (Exception e) {
            System.out.println("Couldn't close report file!!!");
            System.out.println("Exception: " + e);
            System.exit(0);
        }
    }

    // Display usage for this tool
    static void _displayUsage()
    {
        System.out.println("JavaTester"); 
        System.out.println("Usage: jre -cp JavaTester <report file path>");
    }
}
