/*
 * Runs one named logging service on its own background thread. The constructor reads the service's
 * settings from Config, opens the target (stdout, stderr or a log file under a base directory) and
 * starts the thread. log() and logException() queue messages and wake the thread; run() drains the
 * queue to the stream, then calls manageFile(), which may archive (stir) or shorten (trim) the
 * file by size or by time. The instance monitor guards the stream while it is swapped, and the
 * queue has its own lock for pushes and pops. stopService() ends the loop.
 */
package welrovik.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;

import jgl.Queue;

/**
 * @file LoggerService.java
 * handles operations surrounding the intake and output
 * of log commands
 */

public class LoggerService implements Runnable {
  // G L O B A L S ---------------------------------
  // Constants
  public static final String LOG_SUFFIX = ".log";
  public static final String TMP_SUFFIX = ".tmp";
  /**
   * Keys appended to the service's config path with Config.SEPARATOR; a lookup that fails with
   * ConfigBadPathException is treated as an unset key.
   */
  public static final String LOG_DIR_KEY = "dir";
  public static final String LOG_TERM_KEY = "term";
  public static final String LOG_ACTION_KEY = "action";
  public static final String LOG_CRITTYPE_KEY = "crittype";
  public static final String LOG_CRITVALUE_KEY = "critvalue";
  public static final String LOG_TIMESTAMP_KEY = "timestamp";

  public static final String ACTION_NONE = "none";
  public static final String ACTION_TRIM = "trim";
  public static final String ACTION_STIR = "stir";
  public static final String CRIT_SIZE = "size";
  public static final String CRIT_TIME = "time";

  public static final String TERM_NONE = "none";
  public static final String TERM_OUT = "out";
  public static final String TERM_ERR = "err";

  public static final String TIMESTAMP_NO = "no";
  public static final String TIMESTAMP_FALSE = "false";

  /**
   * Internal codes for the crittype setting; CRIT_NONE_CONST means manageFile never acts.
   */
  public static final byte CRIT_NONE_CONST = 0;
  public static final byte CRIT_SIZE_CONST = 1;
  public static final byte CRIT_TIME_CONST = 2;

  /**
   * Values for _outputType; OUTPUT_NONE leaves _stream null, so run() discards queued messages.
   */
  public static final byte OUTPUT_NONE = 0;
  public static final byte OUTPUT_TERM = 1;
  public static final byte OUTPUT_FILE = 2;
  
  // The mechanism for creating threads
  private static ThreadFactory _threadFactory = null;

  // Non-statics
  private String _name; // the name of the service
  private int _outputType; // the type of the output(terminal,file,none)
  private PrintStream _stream; // the stream to write output to
  private String _action; // the action to do on the log
  private boolean _timeStamp;
  private int _critType;
  /**
   * With the size criterion this counts kilobytes; with the time criterion manageFile multiplies
   * it by 6000 ms.
   */
  private int _criterion;
  private Pfile _file;
  /**
   * For terminal output this holds the terminal name ("out" or "err"), not a directory.
   */
  private String _logDir;
  private String _logFilePath;
  private Queue _queue; // the debug logging buffer
  private boolean _running;
  /**
   * Starts at 0, so with a time criterion the first manageFile() call acts at once; after that it
   * is reset after every action.
   */
  private long _nextManageTime;
  // M E T H O D S ---------------------------------


  LoggerService(String name, String baseDir) 
    throws MalformedConfigDataException, FilerException, IOException
  {
    _name = name;
    _queue = new Queue();
    _running = true;

    // Config path of this service's settings: "logger", "services" and the service name joined by
    // Config.SEPARATOR.
    String baseServicePath = "logger" + Config.SEPARATOR + "services" + 
      Config.SEPARATOR + name;
      
    // set the various parameters by reading the config
        parseConfig(baseServicePath, baseDir);

    /* If the output type is none
     * there is no stream.  
     */
    if (_outputType == OUTPUT_NONE)
    {
      _stream = null;      
    }
    /* if output type is a file, the file should be opened
     * on that path, and assign it as the default 
     * output steam.
     */
    else if (_outputType == OUTPUT_FILE)
    {
      // An existing log is moved aside to <name>.tmp, a new file is created at the log path and
      // the old text is copied in line by line, so new entries follow the previous output; the tmp
      // file is removed afterwards.
      if (Filer.exists(_logFilePath))
      {
        // if a log file exists, copy its contents into a freshly created one
        String tmpPath = _logDir + _name + LoggerService.TMP_SUFFIX;
        Pfile tmpFile = Filer.move(_logFilePath, tmpPath, false);
        _file = Filer.create(_logFilePath, false);
          
        DataInputStream in =
          new DataInputStream(tmpFile.getInputStream());
        _stream = new PrintStream(_file.getOutputStream());
        String line = in.readLine();
        while (line != null)
        {
          _stream.println(line);
          line = in.readLine();
        }
        in.close();
        Filer.remove(tmpPath);
      }
      else
      {
        _file = Filer.create(_logFilePath, true);
      }
      // Only the branch that created a fresh file reaches here with _stream still null.
      if (_stream == null)
        _stream = new PrintStream(_file.getOutputStream());      
    }
    /* If the output type is a terminal
     * then verify that its one of the 
     * terminal types (which are currently
     * stderr or stdout).  
     */
    else if (_outputType == LoggerService.OUTPUT_TERM)
    {
      // parseConfig stored the terminal name in _logDir, so it is compared here to pick the
      // stream.
      if (LoggerService.TERM_ERR.equals(_logDir))
      { _stream = System.err; }
      else if (LoggerService.TERM_OUT.equals(_logDir))
      { _stream = System.out; }
      else
      {
        /* *** ERROR *** */
        _outputType = LoggerService.OUTPUT_NONE;
        _stream = null;
      }
    }

    /* Start the service thread if the service
     * is still running.
     */
    if (_running)
    {
		// _running was set true above and nothing in between clears it, so the thread is started
		// every time; a factory given to setThreadFactory takes precedence.
		Thread thread;
		if ( _threadFactory == null ) {
			thread = new Thread(this);			
		} else {
			thread = _threadFactory.newThread(this);
		}

      thread.setPriority(thread.getPriority()-1);
	  thread.setName(_name + " logger service");
      thread.start();
    }
  }

	/**
	 * Applies only to services constructed afterwards.
	 */
	public static void setThreadFactory( ThreadFactory threadFactory ) {
	_threadFactory = threadFactory;
  }

  /**
   * Output fields are reset first, so a service with neither "term" nor "dir" ends with
   * OUTPUT_NONE. "term" wins over "dir": "err" or "out" selects terminal output, and any other
   * term value leaves output none and stores TERM_NONE.
   */
  private void parseConfig(String basePath, String baseDir)
    throws MalformedConfigDataException
  {
    String data;

    _outputType = LoggerService.OUTPUT_NONE;
    _logDir = null;
    _logFilePath = null;
    try {
      data = Config.getConfig().get(basePath + Config.SEPARATOR + LoggerService.LOG_TERM_KEY);
    } catch (ConfigBadPathException e) {
      data = null;
    }
    if (data != null)
    {
      _logDir = data;
      if (LoggerService.TERM_ERR.equals(data) ||
        LoggerService.TERM_OUT.equals(data))
      { _outputType = LoggerService.OUTPUT_TERM; }
      else
      { _logDir = LoggerService.TERM_NONE; }
    }
    else
    {
      try {
        data = Config.getConfig().get(basePath + Config.SEPARATOR + LoggerService.LOG_DIR_KEY);
      } catch (ConfigBadPathException e) {
        data = null;
      }
      if (data != null)
      {
        _outputType = LoggerService.OUTPUT_FILE;
        // Example: baseDir "/srv/", dir "logs", name "app" gives "/srv/logs/" and log path
        // "/srv/logs/app.log"; the slash is not added when the name itself begins with one.
        _logDir = baseDir + data;
        if (!_logDir.endsWith("/") && !_name.startsWith("/"))
          _logDir += "/";
        _logFilePath = _logDir + _name + LoggerService.LOG_SUFFIX;
      }
    }

    // Grab the action type
    _action = LoggerService.ACTION_NONE;
    try {
      data = Config.getConfig().get(basePath + Config.SEPARATOR + LoggerService.LOG_ACTION_KEY);
    } catch (ConfigBadPathException e) {
      data = null;
    }
    if (data != null)
    { _action = data; }

    // set the criterion type
    _critType = LoggerService.CRIT_NONE_CONST;
    // crittype is read only when an action is configured; an unrecognised value leaves
    // CRIT_NONE_CONST.
    if (!LoggerService.ACTION_NONE.equals(_action))
    {
      try {
        data = Config.getConfig().get(basePath + Config.SEPARATOR + LoggerService.LOG_CRITTYPE_KEY);
      } catch (ConfigBadPathException e) {
        data = null;
      }
      if (data != null)
      {
        if (LoggerService.CRIT_SIZE.equals(data))
        { _critType = LoggerService.CRIT_SIZE_CONST; }
        else if (LoggerService.CRIT_TIME.equals(data))
        { _critType = LoggerService.CRIT_TIME_CONST; }
      }
    }

    
    _criterion = 0;
    if (_critType != LoggerService.CRIT_NONE_CONST)
    {
      try {
        data = Config.getConfig().get(basePath + Config.SEPARATOR + LoggerService.LOG_CRITVALUE_KEY);
      } catch (ConfigBadPathException e) {
        data = null;
      }
      if (data != null)
      {
        try {
          // A non-numeric critvalue aborts construction with the service name as message; a
          // missing critvalue leaves 0.
          _criterion = Integer.parseInt(data);
        } catch (NumberFormatException e) {
          throw new MalformedConfigDataException(_name);
        }
      }
    }

    // set the timestamp flag
    _timeStamp = true;
    try {
      data = Config.getConfig().get(basePath + Config.SEPARATOR + LoggerService.LOG_TIMESTAMP_KEY);
    } catch (ConfigBadPathException e) {
      data = null;
    }
    if (data != null)
    {
      // Timestamps stay on unless the value is exactly "no" or "false".
      if (LoggerService.TIMESTAMP_NO.equals(data) ||
        LoggerService.TIMESTAMP_FALSE.equals(data))
      { _timeStamp = false; }
    }
    
  }

  /**
   * run() calls this after every drain, including the first pass before it waits. It does nothing
   * without a file or with action "none".
   */
  protected void manageFile()
  {
    int action = 0;  // nonzero when the file needs managing
    long fileSize = -1;
    if (_file != null && !LoggerService.ACTION_NONE.equals(_action))
    {
      fileSize = _file.length();
      // Compares bytes with kilobytes: critvalue 64 acts once the file exceeds 65536 bytes.
      if (_critType == LoggerService.CRIT_SIZE_CONST && 
        fileSize > _criterion*1024)
      {
        // kilobytes
        action = 1;
      }
      else if (_critType == LoggerService.CRIT_TIME_CONST &&
        _nextManageTime < System.currentTimeMillis())
      {
        action = 1;
      }
      if (action != 0)
      {
        if (LoggerService.ACTION_STIR.equals(_action))
        { stir(); }
        else if (LoggerService.ACTION_TRIM.equals(_action))
        { trim(_critType == LoggerService.CRIT_TIME_CONST); }
        if (_critType == LoggerService.CRIT_TIME_CONST)
        {
          // Example: critvalue 10 puts the next time-based action 60000 ms away. The size
          // criterion has no such delay and acts on every call while the file is over the limit.
          _nextManageTime = System.currentTimeMillis() + _criterion*6000;
        }
      }
    }
  }
  
  /**
   * @function stir
   * Stir the log file.
   */
   
  protected void stir()
  {
    // Renames the live log to a dated archive and reopens an empty log at the same path, holding
    // this monitor so run() cannot write meanwhile.
    Throwable exp = null;
    if (_file != null)
    {  
      synchronized (this)
      {
        String dateStr = _makeDateString();
        // Names are tried as "<date>.<name>", then "<date>.1.<name>", "<date>.2.<name>" and so on,
        // until one is free.
        String archivePath = _logDir + dateStr + '.' + _name;
        int index = 1;
        boolean exists = Filer.exists(archivePath);
        while (exists)
        {
          archivePath = _logDir + dateStr + '.' + index + '.' + _name;
          index++;
          exists = Filer.exists(archivePath);
        }
        _stream.close();
        try {
          Filer.move(_logFilePath, archivePath, false);
          _file = Filer.create(_logFilePath, true);
          if (_file != null)
          {
            _stream = new PrintStream(_file.getOutputStream());
          }
          else
          {
            exp = new FileNotFoundException(_logFilePath);
          }
        } catch (IOException e) {
          exp = e;
        } catch (FilerException fe) {
          exp = fe;
        }
      }
    }
    // On any failure logging continues on stdout with _file null, so later manageFile calls do
    // nothing.
    if (exp != null)
    {
      _stream = System.out;
      _file = null;
      System.err.println("### LoggerService: Failed to open new log "+
          "file after a stir, will write to stdout.");
      System.err.println("### LoggerService: Exception:" + exp.getClass().getName() +
          " : " + exp.getMessage());
    }
        
  }

  /**
   * getDateInstance() uses the default style and locale. The FieldPosition only records where the
   * year lands; the whole date is still written.
   */
  private String _makeDateString()
  {
    Date currentDate = new Date();
    DateFormat fmt = 
      DateFormat.getDateInstance();
    StringBuffer buf = new StringBuffer();
    fmt.format(currentDate,buf,new FieldPosition(
      DateFormat.YEAR_FIELD));
    return buf.toString();
  }

  /**
   * Keeps the first half of the criterion, in kilobytes, of the current log, extended to the end
   * of that line, and drops the rest. The old file is moved to <name>.tmp, its head is copied into
   * a new file at the log path, and the tmp file is removed.
   */
  protected void trim(boolean halfIt)
  {
    Exception exp = null;
    if (_file != null)
    {
    	synchronized (this)
		{
			PrintStream oldStream = _stream;
			InputStream str = null;
			try {
			// Integer halving rounds down: critvalue 5 keeps 2048 bytes, and critvalue 100 keeps
			// 51200.
			long currentSize = _criterion / 2;
			currentSize = currentSize * 1024; // kilobytes
			String tmpPath = _logDir + _name + LoggerService.TMP_SUFFIX;
			Pfile tmpFile = Filer.move(_logFilePath, tmpPath, false);
			_file = Filer.create(_logFilePath, true);
			if (_file != null)
			{
				_stream = new PrintStream(_file.getOutputStream());
				str = tmpFile.getInputStream();

				int c;
				// Stops early at end of file, so a shorter log is copied whole.
				for (int i=0; i < currentSize; i++)
				{
					c = str.read();
					if (c == -1)
						break;
					_stream.write(c);
				}
				c = 0;
				// copy the rest of the current line, stopping at end of file
				while ((c = str.read()) != 10 && c != -1)
				{
					_stream.write(c);
				}
				// A final newline byte (10) ends the kept text, so the next entry starts on its
				// own line.
				_stream.write(10);
				str.close();
				// oldStream still writes to the moved file and is closed only after the copy.
				oldStream.close();
				Filer.remove(tmpPath);
			}
			else
			{
				_file = null;
				_stream = System.out;
				System.err.println("### LoggerService: Couldn't recreate "+
				"log file during trim operation.  Will use stdout.");
			}
			} catch (FilerException fe) {
			exp = fe;
			} catch (IOException e) {
			exp = e;
			}
			// On failure both streams are closed here; the switch to stdout follows outside the
			// lock.
			if (exp != null)
			{
				if (str != null)
					try { str.close(); } catch (IOException ce) { }
				oldStream.close();
			}
		}
    }
    if (exp != null)
    {
      _file = null;
      _stream = System.out;
      System.err.println("### LoggerService: Couldn't recreate "+
        "log file during trim operation.  Will use stdout.");
    }
  }

  /**
   * Closes the stream unless it is stdout or stderr, then wakes run(). run() sees _running is
   * false, leaves its loop and closes the stream again.
   */
  public void stopService()
  {
    if (_stream != null && _stream != System.out && _stream != System.err)
      _stream.close();
    _running = false;
    // notify() must be called while holding this monitor, or it throws
    // IllegalMonitorStateException.
    synchronized (this)
    {
      notify();
    }
  }
  
  /**
   * The queue is locked only for the push. The notify needs this monitor, which run() holds except
   * while waiting, so a caller can block here until the current batch is written. With timestamps
   * on, an entry reads "[<Date.toString()>] msg".
   */
  public void log(String msg)
  {
    synchronized (_queue)
    {
      if (_timeStamp)
	_queue.push("[" + (new Date()).toString() + "] " + msg);
      else
	_queue.push(msg);
	
    }
    synchronized (this)
    {
      notify();
    }
  }
 
  /**
   * The class name, message and stack trace are printed into a byte buffer and queued as one
   * multi-line entry.
   */
  public void logException(Throwable t)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream bugOut = new PrintStream(bytes);
    bugOut.println("Exception: " + t.getClass().getName() + "\n" +
      "message: " + t.getMessage());
	t.printStackTrace(bugOut);
    log(bytes.toString());
  }

 // A fireman's task never ends, even if all the fires are out.
  public synchronized void run()
  {
    while (_running)
    {
      while (!_queue.isEmpty())
      {
        String str = null;
	
	    synchronized (_queue)
	    {
	      str =(String) _queue.pop();
	    }
	    // With OUTPUT_NONE the stream is null and popped messages are dropped.
	    if (_stream != null)
	    {
	      if (_outputType == LoggerService.OUTPUT_TERM)
	      {
		_stream.println("@" + _name + " " + str);
	      }
	      else if (_outputType == LoggerService.OUTPUT_FILE)
	      {
		synchronized (this)
		  {
		    _stream.println(str);
		  }
	      }
	    }
      }
      manageFile();
      try {
	wait();
      } catch (InterruptedException ie) {
       // just continue
      }
    }
    // Closes the stream again on the way out; stdout and stderr are never closed.
    if (_stream != null && _stream != System.out && _stream != System.err)
      _stream.close();
  }

}
