/*
 * Plays one looping sound resource through the Mobile Media API and keeps at most one Player and
 * its volume control. play releases any previous player and builds a new one from the resource,
 * with the content type chosen by Config.cfgPlayMode. It then realizes and prefetches the player,
 * sets endless looping and applies Config.volume, but does not start playback. start moves the
 * player through the states it still needs and starts it, while stop only pauses it. Failures and
 * the end-of-media event release the player, setting both fields back to null.
 */
package prilavel.com;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
    implements PlayerListener
{

    public SoundPlayer(MBook book)
    {
    }

    public final void stop()
    {
        if(player != null)
            try
            {
                player.stop();
                return;
            }
            catch(MediaException mediaexception)
            {
                mediaexception.printStackTrace();
            }
    }

    public final void start()
    {
        // A player from play is needed here; a null player throws inside the try and ends in the
        // generic catch, where release has nothing to free.
        try
        {
            int state = player.getState();
            // An unrealized player is realized and a realized one is prefetched before start, and
            // Player.start covers any state still left.
            if(state == Player.CLOSED)
                player.realize();
            else
            if(state == Player.UNREALIZED)
                player.realize();
            else
            if(state == Player.REALIZED)
                player.prefetch();
            player.start();
        }
        catch(MediaException mediaexception)
        {
            release();
            new StringBuffer("MediaException: ");
            mediaexception.getMessage();
        }
        catch(SecurityException securityexception)
        {
            release();
            new StringBuffer("SecurityException: ");
            securityexception.getMessage();
        }
        catch(Exception exception)
        {
            release();
            new StringBuffer("Exception: ");
            exception.getMessage();
        }
    }

    private void release()
    {
        try
        {
            if(player != null)
            {
                // The listener is removed first, so events raised while stopping and closing do
                // not call back into this object.
                player.removePlayerListener(this);
                player.stop();
                player.close();
                // Clearing both fields makes stop and setVolume skip their work until play builds
                // a new player.
                player = null;
                volumeControl = null;
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Only the end-of-media event releases the player; every other event is ignored.
        if("endOfMedia".compareTo(event) == 0)
        {
            System.out.println("end sound");
            release();
        }
    }

    public final void setVolume(int level)
    {
        if(volumeControl != null)
            volumeControl.setLevel(level);
    }

    public final void play()
    {
        String strfilePath = "/mth.da/mus";
        String contentType = "";

        // Every case uses the same path and only the content type differs. A cfgPlayMode outside 1
        // to 4 leaves the content type empty.
        switch(Config.cfgPlayMode)
        {
        case 1:
            strfilePath = "/mth.da/mus";
            contentType = "audio/x-wav";
            break;

        case 2:
            contentType = "audio/amr";
            strfilePath = "/mth.da/mus";
            break;

        case 3:
            contentType = "audio/midi";
            strfilePath = "/mth.da/mus";
            break;

        case 4:
            contentType = "audio/mpeg";
            strfilePath = "/mth.da/mus";
            break;

        }
        try
        {
            // Releasing first frees any previous player, so at most one exists at a time.
            release();
            player = Manager.createPlayer(getClass().getResourceAsStream(strfilePath), contentType);
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the sound without end once it is started.
            player.setLoopCount(-1);
            // getControl may return null when the player has no volume control; setVolume then
            // does nothing as well.
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if(volumeControl != null)
            volumeControl.setLevel(Config.volume);

        }
        catch(IOException ioexception)
        {
            release();
            new StringBuffer("IOException: ");
            ioexception.getMessage();
        }
        catch(MediaException mediaexception)
        {
            release();
            mediaexception.printStackTrace();
            new StringBuffer("MediaException: ");
            mediaexception.getMessage();
        }
        catch(SecurityException securityexception)
        {
            release();
            new StringBuffer("SecurityException: ");
            securityexception.getMessage();
        }
        catch(Exception exception)
        {
            release();
            System.out.println(exception.getMessage());
            new StringBuffer("Exception: Play");
            exception.getMessage();
        }
    }

    private Player player;

    private VolumeControl volumeControl;
}
