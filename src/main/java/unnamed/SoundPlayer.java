/*
 * Holds at most one MIDI player built from a bundled resource: load() replaces any previous player
 * and prepares the new one, replay() restarts it, and release() frees it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{

    /**
     * Closes any old player and waits 200 ms before building a new one. Returns true once
     * createPlayer succeeded, even if realize or prefetch then threw.
     */
    public final boolean load(String fileName)
    {
        if(m_Player != null)
        {
            m_Player.close();
            m_Player = null;
            try
            {
                Thread.sleep(200L);
            }
            catch(Exception _ex) { }
        }
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream(fileName);
            // The result is not used.
            Manager.getSupportedContentTypes(null);
            m_Player = Manager.createPlayer(is, "audio/midi");
            // Each start plays the clip once.
            m_Player.setLoopCount(1);
            m_Player.realize();
            m_Player.prefetch();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The stream is the player's once it is created; else nothing closes it.
            if(m_Player == null && is != null)
                try { is.close(); } catch(Exception _ex) { }
        }
        return m_Player != null;
    }

    public final void release()
    {
        if(m_Player != null)
        {
            m_Player.close();
            m_Player = null;
        }
    }

    /**
     * Stops and then starts the same player; any exception is only printed.
     */
    public final void replay()
    {
        if(m_Player != null)
            try
            {
                m_Player.stop();
                m_Player.start();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
    }

    private Player m_Player;
}
