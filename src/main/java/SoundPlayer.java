/*
 * Static helpers around the mobile media API. The create methods return a ready player, or null on
 * failure. startPlayer and stopPlayer swallow errors. playTone and setVolume report success as
 * byte 1 and failure as 0.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	public static Player createPlayerFromData(final byte[] data, final String type)
	{
		Player player = null;
		ByteArrayInputStream stream = null;
		try
		{
			stream = new ByteArrayInputStream(data);

			// Realizing and prefetching here moves setup cost out of the first start call.
			player = Manager.createPlayer(stream, type);
			player.realize();
			player.prefetch();
		}
		catch (final Exception e)
		{
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (final IOException exception)
				{
				}
			}
		}

		return player;
	}

	public static Player createPlayerFromUrl(final String url)
	{
		try
		{
			final Player player = Manager.createPlayer(url);
			player.realize();
			player.prefetch();
			return player;
		}
		catch (final Exception e)
		{
			return null;
		}
	}

	public static Player createTonePlayer(final byte[] bytes)
	{
		try
		{
			final Player player = Manager.createPlayer("device://tone");
			player.realize();
			// The sequence is set while the player is only realized, since a tone sequence cannot
			// be changed once the player is prefetched.
			ToneControl tc = (ToneControl) player.getControl("ToneControl");
			tc.setSequence(bytes);
			return player;
		}
		catch (IOException e)
		{
		}
		catch (MediaException e)
		{
		}
		return null;
	}

	public static void startPlayer(final Player player, final int repeat)
	{
		// Each step has its own try, so a failed rewind or loop count still lets start run.
		try
		{
			// rewind the player
			player.setMediaTime(0);
		}
		catch (final Exception e)
		{
		}

		try
		{
			// A repeat of -1 loops forever; 0 throws, and the exception is ignored, leaving the
			// previous count in place.
			player.setLoopCount(repeat);
		}
		catch (final Exception e)
		{
		}

		try
		{
			player.start();
		}
		catch (final Exception e)
		{
		}
	}

	public static byte playTone(final int freq, final int dur, final int volume)
	{
		try
		{
			Manager.playTone(freq, dur, volume);
		}
		catch (MediaException e)
		{
			return 0;
		}
		return 1;
	}

	public static byte setVolume(final Player player, final int volume)
	{
		try
		{
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(volume);
			return 1;
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public static void stopPlayer(final Player player)
	{
		// Null players and players that are not in the STARTED state are left alone.
		if (player != null && player.getState() == Player.STARTED)
		{
			try
			{
				player.stop();
			}
			catch (final MediaException e)
			{

			}
		}
	}
}
