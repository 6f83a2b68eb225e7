package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** A map-code-4 pickup moves the level's object of the same index and stays taken on a retry. */
public class CodeFourPickupTest
{
    @Test
    public void pickupMovesItsObjectAndStaysTaken() throws Exception
    {
        startToMenu( 13 );
        play();
        final Actor object = ((Actor[]) game( "objects" ))[0];
        assertEquals( 4, object.col );
        walk( RIGHT, 40 );
        waitFor( "object moved", 2000, () -> object.col == 5 && object.onGrid );
        assertFalse( ((Actor[]) game( "pickups" ))[0].onGrid );

        press( STAR );
        waitFor( "level again", 3000, () -> gameInt( "state" ) == 2 && playerCell() == 37 );
        assertFalse( "still taken", ((Actor[]) game( "pickups" ))[0].onGrid );
    }
}
