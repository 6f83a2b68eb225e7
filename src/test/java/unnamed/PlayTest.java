/*
 * Plays levels 1 to 4 in a row, each walk waiting for a given cell. It checks walking with the
 * camera following, climbing a ladder up and down, falling off a ledge, pushing a box into a hole,
 * and a door that opens only after its switch is visited. Reaching each goal loads the next level.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Walking, ladders, falling, pushing a box, a switch that opens its door, the camera. */
public class PlayTest
{
    @Test
    public void walkClimbFallPushAndOpenTheDoor() throws Exception
    {
        startToMenu( 1 );
        play();
        int viewX = gameInt( "viewX" );
        walk( RIGHT, 44 );
        // viewX grows as the player moves right, so the view scrolls after him.
        assertTrue( "camera follows", gameInt( "viewX" ) > viewX );
        walk( UP, 32 );
        walk( UP, 20 );
        walk( DOWN, 32 );
        walk( UP, 20 );
        walk( RIGHT, 22 );

        nextLevel( 2 );
        // Holding right only until cell 18 lets the fall to cell 57 happen on its own.
        holdUntil( RIGHT, "walk off the ledge", playerAt( 18 ) );
        waitFor( "fall to the floor", 3000, playerAt( 57 ) );
        walk( RIGHT, 63 );

        nextLevel( 3 );
        final Actor box = ((Actor[]) game( "objects" ))[0];
        // The box is tracked by its grid position, column 5, row 2, where the hole is.
        holdUntil( RIGHT, "box pushed into the hole", () -> box.col == 5 && box.row == 2 );
        walk( RIGHT, 24 );

        nextLevel( 4 );
        walk( RIGHT, 17 );
        // Holding right for 300 ms with no movement shows the door is still shut; visiting cell 12
        // opens it.
        hold( RIGHT, 300 );
        assertEquals( "closed door", 17, playerCell() );
        walk( LEFT, 12 );
        walk( RIGHT, 20 );
        nextLevel( 5 );
    }
}
