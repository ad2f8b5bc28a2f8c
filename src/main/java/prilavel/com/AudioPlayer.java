/*
 * Plays one AMR audio clip held in memory through the MIDP media API. loadAudio reads a clip's
 * bytes into audioData, and play then builds a new Player from those bytes after releasing any
 * earlier one, so loadAudio must run before play has anything to start. This object registers
 * itself as the player's listener, and when a clip reaches its end the review screen moves on to
 * the next page. Any failure while starting playback releases the player and opens the review info
 * screen.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
        implements PlayerListener
{

    /**
     * Current media player. It is null when none has been created or after release() has cleared
     * it, and each play() call replaces it.
     */
    public Player player;

    /**
     * Starts with no volume control and a zero duration. The book reference gives access to the
     * byte reader and the review screen.
     */
    public AudioPlayer(MBook mbook)
    {
        volumeControl = null;
        durationSec = 0;
        mainBook = mbook;
    }

    /**
     * Stops the current player without closing it, so it can be started again. Nothing happens
     * when there is no player, and a media error is only printed.
     */
    public final void stop()
    {
        if (player != null)
            try
            {
                player.stop();
            }
            catch (MediaException exc)
            {
                exc.printStackTrace();
            }
    }

    public final void play()
    {
        ByteArrayInputStream inputStream = null;
        try
        {
            // When no clip has been loaded, inputStream stays null and play does nothing, so any
            // current player is left as it is.
            if (audioData != null)
                inputStream = new ByteArrayInputStream(audioData);
            if (inputStream != null)
            {
                // The previous player is closed and unhooked before a new one is made, so only one
                // player at a time reports to this listener.
                if (player != null)
                    release();
                player = null;
                player = Manager.createPlayer(inputStream, "audio/amr");
                player.realize();
                // getControl needs a realized player, so realize and prefetch come before the
                // duration and volume lookups.
                player.prefetch();
                // getDuration reports microseconds, so 12,500,000 becomes 12 whole seconds. An
                // unknown duration of -1 becomes 0 through integer division.
                durationSec = (int)(player.getDuration() / 1000000L);
                // getControl gives null when the device has no volume control, and setVolume then
                // does nothing.
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
                // The saved level is applied before start, so the clip begins at that level.
                setVolume(Config.volume);
                // The listener is added before start, so the end-of-media event that turns the
                // page cannot be missed.
                player.addPlayerListener(this);
                player.start();
            }
        }
        catch (IOException e)
        {
            // Each failure path discards the half-built player and opens the review info screen.
            release();
            mainBook.review.openInfo();
            e.printStackTrace();
            (new StringBuffer()).append("IOException: ").append(e.getMessage()).toString();
        }
        catch (MediaException e)
        {
            release();
            mainBook.review.openInfo();
            e.printStackTrace();
            (new StringBuffer()).append("MediaException: ").append(e.getMessage()).toString();
        }
        catch (SecurityException e)
        {
            release();
            mainBook.review.openInfo();
            e.printStackTrace();
            (new StringBuffer()).append("SecurityException: ").append(e.getMessage()).toString();
        }
        catch (Exception e)
        {
            release();
            mainBook.review.openInfo();
            e.printStackTrace();
            (new StringBuffer()).append("Exception: ").append(e.getMessage()).toString();
        }
    }

    /**
     * Reads clip number index from the /mth.da/3/ folder, so index 4 reads /mth.da/3/4. audioData
     * is cleared first, so a failed read leaves it null and the next play() does nothing.
     */
    public final void loadAudio(int index)
    {
        try
        {
            audioData = null;
            audioData = mainBook.glfu.readBytes((new StringBuffer()).append("/mth.da/3/").append(index).toString());
        }
        catch (SecurityException e)
        {
            // A failed read also releases the current player.
            release();
            (new StringBuffer()).append("SecurityException: ").append(e.getMessage()).toString();
        }
        catch (Exception e)
        {
            release();
            System.out.println(e.getMessage());
            (new StringBuffer()).append("Exception: Play").append(e.getMessage()).toString();
        }
    }

    /**
     * Removing the listener first keeps the stop and close events from reaching playerUpdate.
     * Exceptions are printed and not rethrown.
     */
    public final void release()
    {
        try
        {
            if (player != null)
            {
                player.removePlayerListener(this);
                player.stop();
                player.close();
                player = null;
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Length in whole seconds of the clip last started by play(). It is 0 before any play.
     */
    public final int getDurationSec()
    {
        return durationSec;
    }

    /**
     * Passes level straight to the VolumeControl, whose scale is 0 to 100. This has no effect
     * until play() has obtained a control.
     */
    public final void setVolume(int level)
    {
        if (volumeControl != null)
            volumeControl.setLevel(level);
    }

    /**
     * Only the end-of-media event is acted on. It asks the review screen to continue on the next
     * page, so finishing a clip turns the page.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event.compareTo("endOfMedia") == 0)
            mainBook.review.continueOnNextPage();
    }

    private MBook mainBook;
    /**
     * Bytes of the last loaded clip, kept so play() can start it again. It is null until loadAudio
     * succeeds.
     */
    private byte audioData[];
    private VolumeControl volumeControl;
    private int durationSec;
}
