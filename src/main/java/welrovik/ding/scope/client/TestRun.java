package welrovik.ding.scope.client;

/**
  * Programmatically runs gratis UDP trials followed by a TCP trial.
  */
public class TestRun extends Thread {

   //~ Instance variables


   protected ScopeClientMain _main;

   //~ Constructors

   public TestRun( ScopeClientMain main ) {
      // The constructor starts the thread itself, so _main must be set before start() and callers
      // must not call start() again.
      setName( "ding.scope.client.TestRun" );
      this._main = main;
      start();
   }


   public void run() {

      _main.log( "TestRun.run/top MAX_ITERATIONS = "
        + ScopeClientMain.MAX_GRATIS_UDP_TEST_ITERATIONS );

      // Each pass waits up to about 7 seconds on a fresh GratisUdp. The loop ends on success, on
      // unsolicited packets, or after MAX_GRATIS_UDP_TEST_ITERATIONS passes.
      for ( int iterations = 0;
            iterations < ScopeClientMain.MAX_GRATIS_UDP_TEST_ITERATIONS;
            iterations++ ) {

         _main.log( "TestRun.run starting iteration " + iterations );

         _main.gratisUdp = new GratisUdp( 10, _main );

         // wait for done or time-out
         int timeOut    = 70;             // 7 seconds.
         int sleepIncr  = 100;            // 1/10 second.
         // Give it a few seconds, but take other opportunities
         // before then.
         while ( timeOut-- > 0 && ! _main.gratisUdp.done ) {
            try {
               // An interrupt is only logged. The wait goes on, and the interrupted step still
               // counts toward the 70.
               Thread.currentThread().sleep( sleepIncr );
            }
            catch ( InterruptedException e ) {
               _main.log( "TestRun sleep interrupt: " + e );
            }
         }

         _main.log( "TestRun done with GratisUdp wait." );

         // A successful run leaves _main.gratisUdp and its sockets in place; only failed passes
         // are torn down.
         if ( _main.gratisUdp.done ) {
            break;
         }

         // Close down and clean up GratisUdp.
         _main.log( "TestRun stopping GratisUdp." );
         _main.gratisUdp.stop();
         if ( _main.udpSocket != null ) {
            _main.log( "TestRun closing main.udpSocket." );
            _main.udpSocket.close();
            _main.udpSocket = null;
            // Catch breath a bit.
            try {
               Thread.currentThread().sleep( 100 );
            }
            catch ( InterruptedException e ) {
               _main.log( "TestRun sleep interrupt: " + e );
            }
         }
         if ( _main.gratisUdp.outSocket != null ) {
            // We're done with out socket, though.
            try {
               _main.log( "TestRun closing gratisUdp.outSocket." );
               _main.gratisUdp.outSocket.close();
               _main.log( "TestRun closed gratisUdp.outSocket." );
            }
            catch ( Exception e ) {
               _main.log( "Err closing gratisUdp.outSocket: " + e );
            }
            // Cleared even when close threw.
            _main.gratisUdp.outSocket = null;
            // Catch breath a bit.
            try {
               Thread.currentThread().sleep( 100 );
            }
            catch ( InterruptedException e ) {
               _main.log( "TestRun sleep interrupt: " + e );
            }
         }
         // Dropped only after its sockets are closed, since they are reached through it.
         _main.gratisUdp = null;
         _main.log( "TestRun doing garbage collection..." );
         System.gc();
         _main.log( "TestRun completed garbage collection." );

         // Give 'em a second.
         try {
            _main.log( "TestRun sleeping..." );
            Thread.currentThread().sleep( 1000 );
            _main.log( "TestRun completed sleep." );
         }
         catch ( Exception e ) {
            _main.log( "TestRun interrupted sleep: " + e );
         }

         // Stop once unsolicited UDP packets have been read;
         // otherwise try again.
         if ( _main.unsolicitedUdpPacketsRead != 0 ) {
            break;
         }
      }

      // Set up the listener and run the TCP trial
      // regardless of gratis success or burnout.
      _main.log( "TestRun creating listener..." );
      // Runs whichever way the loop ended, including after every gratis pass failed.
      _main.listener = new TcpListener( _main.listenPort, _main );

      // Go for a TCP trial.
      _main.log( "TestRun running tcpTrial..." );
      _main.tcpTrial( _main.listenPort );
      _main.log( "TestRun completed tcpTrial." );

      // Set only after tcpTrial returns, so testsComplete means both phases have finished.
      _main.testsComplete = true;
      _main.tester        = null;
   }
}



// end file TestRun.java
