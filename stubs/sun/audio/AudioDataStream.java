// Stand-in for the sun.audio library: a small working replacement written from this project's callers.
package sun.audio;

import java.io.ByteArrayInputStream;

/**
 * An InputStream reading an AudioData from the start.
 */
public class AudioDataStream extends ByteArrayInputStream
{
	public AudioDataStream(AudioData data)
	{
		super(data.bytes);
	}
}
