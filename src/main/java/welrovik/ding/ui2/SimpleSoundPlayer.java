/*
 * Plays a sound clip from a URL on its own thread, so playSoundFromURL returns at once. Each call
 * starts a new thread that reads the clip and hands it to the shared sun.audio player; an
 * IOException is only logged.
 */
package welrovik.ding.ui2;

import welrovik.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

class SimpleSoundPlayer extends Thread
{
  URL sound;
  public static void playSoundFromURL(URL soundURL)
  {
    new SimpleSoundPlayer(soundURL).start();
  }

  SimpleSoundPlayer(URL soundURL)
  {
    sound = soundURL;
  }

  public void run()
  {
    InputStream in = null;
    try
    {
      in = sound.openConnection().getInputStream();
      AudioStream as = new AudioStream(in);
      // getData reads the whole clip into memory, so the input stream can be closed in finally
      // while playback goes on.
      AudioDataStream ds = new AudioDataStream(as.getData());
      AudioPlayer.player.start(ds);
    }
    catch(IOException ex)
    {
      Debug.printException(ex);
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch(IOException ex)
        {
          Debug.printException(ex);
        }
      }
    }
  }
}
