// Stand-in for the sun.audio library: a small working replacement written from this project's callers.
package sun.audio;

/**
 * A whole sound file held in memory.
 */
public class AudioData
{
	byte[] bytes;

	public AudioData(byte[] bytes)
	{
		this.bytes = bytes;
	}
}
