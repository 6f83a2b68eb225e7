/*
 * Starts with level 5 saved and picks new game. It checks that the record is reset to level 0
 * before the opening text, and that the text scrolls one line per press. Fire then goes through
 * the beam-in state 5 to play at level 0, with the player visible in the start cell.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** New game wipes the progress, shows the scrolling text, then level 1 beams the player in. */
public class NewGameTest
{
    @Test
    public void newGameWipesProgressAndStartsLevelOne() throws Exception
    {
        startToMenu( 5 );
        // With a save present the first item is continue, so new game is item 1.
        choose( 1 );
        waitForText();
        assertEquals( "progress wiped", 0, saved().level );
        // More than 12 lines is taken as a text too long for one screen, which makes the scroll
        // checks below meaningful.
        assertTrue( "long text scrolls", ((String[]) game( "lines" )).length > 12 );

        press( DOWN );
        assertEquals( 1, gameInt( "scrollTop" ) );
        press( UP );
        assertEquals( 0, gameInt( "scrollTop" ) );

        press( FIRE );
        waitFor( "beam in", 3000, gameState( 5 ) );
        waitFor( "play", 3000, gameState( 2 ) );
        assertEquals( 0, gameInt( "level" ) );
        assertEquals( AssetCache.getInstance().startCell, playerCell() );
        assertFalse( player().hidden );
    }
}
