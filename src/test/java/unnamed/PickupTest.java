package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** A pickup gives bonus charges shown top left; fire launches one, and the hit block is collected. */
public class PickupTest
{
    @Test
    public void pickupChargesAreFiredAndHitTheBlock() throws Exception
    {
        startToMenu( 7 );
        play();
        walk( RIGHT, 22 );
        waitFor( "bonus", 2000, () -> gameInt( "pendingBonus" ) == 80 );
        assertEquals( 3, gameInt( "bonusCount" ) );
        waitFor( "bonus icon drawn", 1000, () -> pixel( 10, 8 ) == 0x80ff80 );

        walk( RIGHT, 26 );
        press( FIRE );
        assertEquals( 2, gameInt( "bonusCount" ) );
        waitFor( "block collected", 3000, () -> ((Actor[]) game( "blocks" ))[0] == null );
    }
}
