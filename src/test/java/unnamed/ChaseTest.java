/*
 * Plays level 5 holding right until the game reaches state 8, then checks that the player is
 * hidden and a sparkle is running. It then checks that the level comes back to state 2 no sooner
 * than about a second later, with the player in his starting cell again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** A block wakes when the player comes near, catches him, and the level restarts after 1 s. */
public class ChaseTest
{
    @Test
    public void blockCatchesThePlayerAndTheLevelRestarts() throws Exception
    {
        startToMenu( 5 );
        play();
        int start = playerCell();
        holdUntil( RIGHT, "caught", gameState( 8 ) );
        long caught = System.currentTimeMillis();
        assertTrue( player().hidden );
        assertTrue( "sparkle", ((Integer) get( EffectManager.getInstance(), "sparkleCount" )).intValue() > 0 );

        waitFor( "restart", 3000, () -> gameInt( "state" ) != 8 );
        // The floor is 950 rather than 1000 ms because caught is stamped only after polling sees
        // state 8, which can be some milliseconds after the game entered it.
        assertTrue( "after 1 s", System.currentTimeMillis() - caught >= 950 );
        waitFor( "play again", 3000, gameState( 2 ) );
        assertEquals( start, playerCell() );
    }
}
