/*
 * Collects the bonus on level 7, then presses '*' during play. The level must restart in the same
 * starting cell, with the bonus charges back at their saved value and the pickup back on the map.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** '*' during play restarts the level from the saved progress. */
public class RestartTest
{
    @Test
    public void starRestartsTheLevel() throws Exception
    {
        startToMenu( 7 );
        play();
        int start = playerCell();
        walk( RIGHT, 22 );
        waitFor( "bonus", 2000, () -> gameInt( "bonusCount" ) == 3 );

        press( STAR );
        waitFor( "level again", 3000, () -> gameInt( "state" ) == 2 && playerCell() == start );
        assertEquals( 7, gameInt( "level" ) );
        // startToMenu saved zero charges, so the restart drops the 3 just collected back to 0.
        assertEquals( "saved bonus", 0, gameInt( "bonusCount" ) );
        assertTrue( "pickup back", ((Actor[]) game( "pickups" ))[0].onGrid );
    }
}
