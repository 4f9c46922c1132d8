/*
 * Plays one MIDI resource at a time, picked by index into the path array given at construction.
 * playTrack releases the previous Player, then builds and prefetches a new one, sets looping and
 * volume, and starts it. resume, stop, setVolume and releasePlayer all act on that one shared
 * player and do nothing once it is null.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
	private String[] resourcePaths;
	
	private Player player;

	public MidiPlayer(String[] resourcePaths)
	{
		super();
		
		this.resourcePaths = resourcePaths;
	}
	
	/**
	 * Leaves the player realized and prefetched before playTrack starts it. The stream is closed
	 * on every path, and failures are printed rather than thrown.
	 */
	private void loadTrack(int trackId)
	{
		InputStream stream = null;
		
		try
		{
			stream = getClass().getResourceAsStream(resourcePaths[trackId]);

			player = Manager.createPlayer(stream, "audio/midi");
		
			player.realize();
		
			player.prefetch();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		catch (MediaException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	public final void playTrack(int trackId, int volumeLevel, boolean loop)
	{
		// An out-of-range index returns before releasing, so the current track keeps playing.
		if (trackId < 0 || trackId >= resourcePaths.length)
		{
			return;
		}
		
		try
		{
			// Release any currently loaded players.
			
			releasePlayer();
			
			loadTrack(trackId);

			// Loop the new player as set, unless it is started or unrealized.
			
			if (player.getState() != Player.STARTED && 
								player.getState() != Player.UNREALIZED)
			{
				if (loop)
				{
					// A loop count of -1 repeats without end, while 1 plays once.
					player.setLoopCount(-1);
				}
				else
				{
					player.setLoopCount(1);
				}
			}
			
			// Set the requested volume.
			
			if (volumeLevel != -1)
			{
				VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
	
				volume.setLevel(volumeLevel);
			}
			
			player.start();
		}
		catch (MediaException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void resume()
	{
		// Only a realized player that is not started is restarted, for example after stop.
		if (player == null || player.getState() == Player.STARTED ||
							player.getState() == Player.UNREALIZED)
		{
			return;
		}
		
		try
		{
			player.start();
		}
		catch (MediaException ex)
		{
			ex.printStackTrace();
		}
	}

	public final boolean stop()
	{
		if (! (player != null && player.getState() == Player.STARTED))
		{
			return false;
		}
			
		try
		{
			player.stop();
		}
		catch (MediaException ex)
		{
			ex.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Returns true only if the player was STARTED when closed. Setting it to null makes the other
	 * methods treat the track as absent.
	 */
	public final boolean releasePlayer()
	{
		boolean wasPlaying = false;
		
		if (player != null)
		{
			if (player.getState() == Player.STARTED)
			{
				wasPlaying = true;
			}
			
			player.close();
			player = null;
		}
		
		return wasPlaying;
	}
	
	public final void setVolume(int level)
	{
		// Levels outside 0 to 100 are ignored, not clamped.
		if (level < 0 || level > 100)
		{
			return;
		}
		
		if (player != null)
		{
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		
			volume.setLevel(level);
		}
	}
}
