// Stand-in for the sun.audio library: a small working replacement written from this project's callers.
package sun.audio;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of sound file data (e.g. Sun .au) that can be read fully into an AudioData.
 */
public class AudioStream extends FilterInputStream
{
	public AudioStream(InputStream in) throws IOException
	{
		super(in);
	}

	/** Reads the rest of the stream into memory and closes it. */
	public AudioData getData() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try
		{
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		return new AudioData(out.toByteArray());
	}
}
