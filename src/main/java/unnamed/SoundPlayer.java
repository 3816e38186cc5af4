package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI sound player with volume control and mute support.
 * Manages playback lifecycle and volume restoration.
 */
public final class SoundPlayer implements PlayerListener
{
    /**
     * The most recently constructed player. It is registered as listener on every Player created.
     */
    private static SoundPlayer instance;
    private Player player = null;
    private VolumeControl volumeControl = null;
    private boolean muted;

    public int volume;
    public int soundId;
    public int loopCount;

    private static final String[] SOUND_FILES = new String[]
    {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi", "audio/midi"
    };

    public SoundPlayer()
    {
        instance = this;
        volume = 100;
        soundId = -1;
        loopCount = -1;
        muted = false;
    }

    /**
     * Releases the current player and frees resources.
     */
    public final void release()
    {
        try
        {
            if (player != null)
            {
                // 400 is STARTED and 300 is PREFETCHED. A running player is stopped, then its
                // resources freed, before close.
                if (player.getState() == 400)
                    player.stop();

                if (player.getState() == 300)
                    player.deallocate();

                player.close();
                player = null;
                volumeControl = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Restores volume to maximum level.
     */
    public final void restoreVolume()
    {
        volume = 100;

        if (volumeControl != null)
            volumeControl.setLevel(100);
    }

    /**
     * Plays a sound by ID with the specified loop count.
     *
     * @param soundId   The sound resource index, or -1 for none
     * @param loopCount Number of times to loop (-1 = infinite)
     */
    public final void play(int soundId, int loopCount)
    {
        // Recorded even when muted or -1, so resume() can replay the sound later.
        this.soundId = soundId;
        this.loopCount = loopCount;

        if (soundId == -1)
            return;

        if (muted)
            return;

        release();

        try
        {
            // Sound 3 loads "/3.mid".
            player = Manager.createPlayer(getClass()
                .getResourceAsStream("/" + soundId + ".mid"), "audio/midi");

            // 100 is UNREALIZED and 200 is REALIZED, stepped up to PREFETCHED before start.
            if (player.getState() == 100)
                player.realize();

            if (player.getState() == 200)
                player.prefetch();

            player.addPlayerListener(instance);
            player.setLoopCount(loopCount);

            volumeControl = null;
            // Without a VolumeControl, setLevel throws and the sound is not started.
            volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            volumeControl.setLevel(volume);

            player.start();
        }
        catch (Exception ex)
        {
            System.out.println("sound:" + ex.toString());
        }
    }

    public final void playerUpdate(Player player, String eventType, Object data)
    {
    }

    /**
     * Sets the muted state.
     *
     * @param mute true to mute all sound playback
     */
    public final void setMuted(boolean mute)
    {
        // Unmuting does not restart anything; resume() does that.
        muted = mute;
        if (muted)
            release();
    }

    /**
     * Stops playback and resets state.
     */
    public final void stop()
    {
        soundId = -1;
        loopCount = -1;
        release();
    }

    /**
     * Restarts the last sound if it loops indefinitely.
     */
    public final void resume()
    {
        // Only infinitely looping sounds are replayed. After stop() soundId is -1, so play()
        // returns at once.
        if (loopCount == -1)
            play(soundId, loopCount);
    }
}
