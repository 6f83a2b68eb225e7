/*
 * Starts the emulator and checks the start-up sequence through menu state and screen pixels, each
 * stage polled by waitFor with its own timeout so a stalled stage fails under its own label.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Splash logo for 2.5 s, the intro picture with the loading bar, then the main menu. */
public class StartTest
{
    @Test
    public void splashThenIntroWithLoadingBarThenMenu() throws Exception
    {
        start( -1, 0, 0, true );
        waitFor( "splash logo", 10000, () -> menu() != null && menuState() == 3 && pixel( 64, 64 ) == 0x902020 );
        assertEquals( "white around the logo", 0xffffff, pixel( 2, 2 ) );
        long splash = System.currentTimeMillis();

        waitFor( "intro picture", 5000, () -> menuState() == 4 );
        // The clock starts only once the splash is seen, so 2300 rather than 2500 ms leaves room
        // for polling lag.
        assertTrue( "splash shown for 2.5 s", System.currentTimeMillis() - splash >= 2300 );
        waitFor( "intro picture drawn", 2000, () -> pixel( 64, 64 ) == 0x182848 );
        waitFor( "loading bar filled", 10000, () -> pixel( 98, 10 ) == 0xc60000 );

        waitForMenu();
        waitFor( "menu item box drawn", 2000, () -> pixel( 31, 50 ) == 0x3b4645 );
    }
}
