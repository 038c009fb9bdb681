/*
 * Plays one sound resource at a time through the media API, keeping the single live Player in
 * static state. play stops and closes any current player, builds a new one from the resource's
 * stream with a MIME type chosen from its type code, then prefetches, rewinds and starts it.
 * adjustVolume changes a shared level that is applied to the current player and to each player
 * created later. Exceptions while creating, starting or stopping a player are caught and ignored.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private static Player currentPlayer = null;
    private static Hashtable cache = null;
    /**
     * Level from 0 to 100 that adjustVolume clamps to; createPlayer applies it to each new player.
     */
    private static int volume = 70;
    public static boolean enabled = true;

    private static Player createPlayer(int resourceId)
    {
        int type;
        Player player = null;
        String mimeType;

        // The resource type code picks the MIME type: one code gives MIDI, another MPEG, and any
        // other value falls back to WAV.
        if((type = ResourceCache.getResourceType(resourceId)) == 184549376)
        {
            mimeType = "audio/midi";
        }
        else if(type == 167772160)
        {
            mimeType = "audio/mpeg";
        }
        else
        {
            mimeType = "audio/x-wav";
        }

        try
        {
            InputStream stream;
            player = Manager.createPlayer(stream = ResourceCache.openStream(resourceId), mimeType);
            // The player is realized before getControl is asked for the VolumeControl; the result
            // is null if Manager.createPlayer throws, or an unrealized player if realize throws.
            player.realize();
            VolumeControl control;
            if((control = (VolumeControl)player.getControl("VolumeControl")) != null)
            {
                control.setLevel(volume);
            }
        }
        catch(Exception e)
        {
            ;
        }

        return player;
    }

    public static void play(int resourceId, int loops)
    {
        if(enabled && resourceId != 0)
        {
            int loopCount = 1;
            int soundId = resourceId;

            if(enabled && soundId != 0)
            {
                // Stopping first closes the previous player, so at most one is held in
                // currentPlayer.
                stop();
                Player player = null;
                currentPlayer = player = createPlayer(soundId);

                try
                {
                    if(loopCount != 1)
                    {
                        // 0 means loop forever
                        if(loopCount == 0)
                        {
                            loopCount = -1;
                        }

                        player.setLoopCount(loopCount);
                    }

                    // If createPlayer returned null, the exception thrown here is caught, so play
                    // ends without sound.
                    player.prefetch();
                    player.setMediaTime(0L);
                    player.start();
                }
                catch(Exception e)
                {
                    ;
                }
            }
        }
    }

    public static void adjustVolume(boolean louder)
    {
        // Each call moves the level by one step, so 100 made louder stays 100 and 0 made quieter
        // stays 0.
        if(louder)
        {
            if(++volume > 100)
            {
                volume = 100;
            }
        }
        else if(--volume < 0)
        {
            volume = 0;
        }

        try
        {
            VolumeControl control;
            // Only the current player is updated here; players created later take the level in
            // createPlayer.
            if(currentPlayer != null && (control = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null)
            {
                control.setLevel(volume);
            }
        }
        catch(Exception e)
        {
            ;
        }
    }

    public static void stop()
    {
        Player player;
        if((player = currentPlayer) != null)
        {
            // close and the reset of currentPlayer run even if stop or deallocate throws, so later
            // calls see no player.
            try
            {
                player.stop();
                player.deallocate();
            }
            catch(Exception e)
            {
                ;
            }

            player.close();
            currentPlayer = null;
        }
    }

    public static void doNothing(int value)
    {
    }

    public static void setEnabled(boolean value)
    {
        enabled = value;
    }
}
