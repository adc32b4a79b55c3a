/*
 * Runs the firewall probe inside another program. runTest configures a fresh ScopeClientMain in
 * batch and subapplication mode, using one far port for both TCP and UDP. Building a ProbeFirewall
 * calls init and start. runTest then polls every 100 ms until the tests are complete and none are
 * running. After 900 polls it instead calls wrapUp and destroy itself. It returns one T/F
 * character per bay for bays 0 to 6, for example "TTFFTTT".
 */
package welrovik.ding.scope.client;

import java.awt.Frame;

// ============================================================
//                           ProbeFirewall

public class ProbeFirewall extends Frame {

  private static ScopeClientMain _main;

  // ================== callable ==================================
  // Invokes the test and returns the result into an string,
  // one T/F character per bay.

  public static String runTest(
			       String SERVER,
			       int FAR_TCP_PORT, 
			       int listenPort, 
			       boolean verbose) {
    String result = "";

    _main = new ScopeClientMain();
    _main.runningAsApplet = false;
    _main.verbose = verbose;
    
    _main.SERVER = SERVER;
    _main.FAR_TCP_PORT = FAR_TCP_PORT;
    _main.FAR_UDP_PORT = FAR_TCP_PORT;
    _main.listenPort = listenPort; 

    _main.batchmode = true;
    _main.testsComplete = false;
    _main.runningAsSubapplication = true;
    
    // Fire up ScopeClientMain
    new ProbeFirewall("Firewall Test", _main);

    // Spin, waiting for the test to finish running.
    int i = 900; // 90 seconds (100ms / wait / 900 waits)

    // Both conditions matter: testsComplete must be true and runningTests false.
    while(!_main.testsComplete || _main.runningTests) {
      try {
	Thread.currentThread().sleep(100);
      } catch (InterruptedException ie) {
	;
      }
      ;
      // The tenth second of polls adds up: 900 × 100 ms ends the wait after about 90 seconds.
      if(--i == 0) {
	_main.log("ProbeFirewall terminating test on timeout");
	_main.wrapUp();
	_main.destroy();
	break;
      }
    }

    result = 
      ((_main.bayPassed[0]) ? "T" : "F") + 
      ((_main.bayPassed[1]) ? "T" : "F") +
      ((_main.bayPassed[2]) ? "T" : "F") +
      ((_main.bayPassed[3]) ? "T" : "F") +
      ((_main.bayPassed[4]) ? "T" : "F") +
      ((_main.bayPassed[5]) ? "T" : "F") +
      ((_main.bayPassed[6]) ? "T" : "F");

      _main.log("ProbeFirewall result = \"" + result + "\"");
    return result;
  }

  public ProbeFirewall(String name, ScopeClientMain scope) {
    super(name);
    scope.init();
    scope.start();
  }
}
