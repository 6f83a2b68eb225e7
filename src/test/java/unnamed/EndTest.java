/*
 * Starts at saved level 25 with one creature collected and none pushed, then walks to the goal. It
 * checks the closing text that follows and that firing then leads to the main menu with the saved
 * progress wiped.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** After the last level the closing text, then the main menu with the progress wiped. */
public class EndTest
{
    @Test
    public void lastLevelShowsClosingTextAndWipesProgress() throws Exception
    {
        // Arguments are level, pushes, collected and music; collected 1 against pushes 0 is what
        // leads to text 33.
        startToMenu( 25, 0, 1, true );
        play();
        holdUntil( RIGHT, "goal", gameState( 6 ) );
        waitForText();
        // After the last level the level counter reads 26 while the text is on screen.
        assertEquals( 26, gameInt( "level" ) );
        assertArrayEquals( "more collected than pushed", TextRenderer.wrapText( AssetCache.getText( 33 ), 100, 101 ),
            (String[]) game( "lines" ) );

        press( FIRE );
        waitFor( "main menu", 3000, () -> menu() != null && menuState() == 0 );
        // Three items means the continue item is gone, which matches the saved level being 0.
        assertEquals( "no continue", 3, items().length );
        assertEquals( 0, saved().level );
    }
}
