/*
 * From play at level 1, opens the pause menu first with '#' and then by pausing the MIDlet from
 * the host side. Each time the first item resumes, shown by the player still being able to walk
 * one cell further right.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** '#' or the app being hidden opens the pause menu, whose first item resumes. */
public class PauseTest
{
    /**
     * Expects the pause menu's first item to be text 0, then waits until the menu is gone and the
     * game is back in state 2.
     */
    static void resume() throws Exception
    {
        assertEquals( AssetCache.getText( 0 ), items()[0] );
        press( FIRE );
        waitFor( "resumed", 2000, () -> menu() == null && gameInt( "state" ) == 2 );
    }

    @Test
    public void pauseMenuResumesTheGame() throws Exception
    {
        startToMenu( 1 );
        play();
        press( POUND );
        waitFor( "pause menu", 2000, () -> menu() != null && menuState() == 0 );
        resume();
        walk( RIGHT, 38 );

        // Pausing the MIDlet from the host, not a key, must also bring up the pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor( "pause menu", 2000, () -> menu() != null );
        resume();
        walk( RIGHT, 39 );
    }
}
