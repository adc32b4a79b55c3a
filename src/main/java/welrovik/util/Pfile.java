package welrovik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*! @file Pfile.java
 */
public class Pfile
{
  Pfile(FilerInterface filerO, File pFile)
  {
    this(pFile);
    // this(pFile) has already set _filer from Filer.getFiler(). The passed filer replaces it.
    _filer = filerO;
  }

  // Constants
  public static int BUFFER_SIZE = 2048;

  // Instance variables
  private FilerInterface _filer = Filer.getFiler();
  private File _file;

  // Pseudo flies
  Pfile(File pFile)
  {
    _file = pFile;
  }

  // It gets a gross stream so it can dump shit
  // into the file system.
  public OutputStream getOutputStream() throws IOException
  {
    // Each call opens a new FileOutputStream, which empties an existing file.
    return new FileOutputStream(_file);
  }

  // It gets a gross stream so it can suck shit
  // out of the file system.
  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(_file);
  }

  // Can haz size?
  public long length()
  {
    // Returns -1 only when there is no File. A missing file reports 0 through File.length().
    if (_file != null)
      return _file.length();
    else
      return -1;
  }

  // Tells you if the pfile exists
  public boolean exists()
  {
    return _file.exists();
  }
  
  // Yanks the file out.  Careful with this shit.
  File getFile()
  {
    return _file;
  }
}
