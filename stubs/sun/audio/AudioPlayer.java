// Stand-in for the sun.audio library: a small working replacement written from this project's callers.
package sun.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The single sound player thread. start(InputStream) hands it a sound file stream and returns at
 * once; the thread plays it through javax.sound.sampled. When there is no audio device or the data
 * cannot be played, nothing plays and one line goes to stderr.
 */
public class AudioPlayer extends Thread
{
	public static final AudioPlayer player = new AudioPlayer();

	private Vector pending = new Vector();

	private AudioPlayer()
	{
		super("AudioPlayer");
		setDaemon(true);
		start();
	}

	/** Queues the stream for playing and returns at once. */
	public synchronized void start(InputStream in)
	{
		if (in == null)
			return;
		pending.addElement(in);
		notifyAll();
	}

	public void run()
	{
		for (;;)
		{
			InputStream in;
			synchronized (this)
			{
				while (pending.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e) {}
				}
				in = (InputStream)pending.elementAt(0);
				pending.removeElementAt(0);
			}
			play(in);
		}
	}

	/** Opens a Clip on the data and starts it; the Clip is closed when it stops. */
	private static void play(InputStream in)
	{
		try
		{
			AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
			AudioFormat format = ais.getFormat();
			AudioFormat.Encoding encoding = format.getEncoding();
			if (!encoding.equals(AudioFormat.Encoding.PCM_SIGNED) && !encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED))
			{
				// u-law, a-law etc.: decode to 16-bit signed PCM, which every mixer accepts.
				AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
					format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
				ais = AudioSystem.getAudioInputStream(pcm, ais);
			}
			final Clip clip = AudioSystem.getClip();
			clip.addLineListener(new LineListener()
			{
				public void update(LineEvent event)
				{
					if (event.getType() == LineEvent.Type.STOP)
						clip.close();
				}
			});
			clip.open(ais);
			clip.start();
		}
		catch (UnsupportedAudioFileException e)
		{
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
		catch (LineUnavailableException e)
		{
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
		catch (IllegalArgumentException e)
		{
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
		catch (IllegalStateException e)
		{
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
		catch (SecurityException e)
		{
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
		catch (IOException e)
		{
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e) {}
		}
	}
}
