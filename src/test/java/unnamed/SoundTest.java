package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Sound on/off from either menu; the choice is saved and read back at the next start. */
public class SoundTest
{
    @Test
    public void soundChoiceIsSavedFromBothMenus() throws Exception
    {
        startToMenu( 0, 0, 0, false );
        assertEquals( "saved choice", AssetCache.getText( 4 ), items()[1] );
        choose( 1 );
        assertEquals( AssetCache.getText( 2 ), items()[1] );
        assertTrue( saved().musicOn );

        newGameToPauseMenu();
        choose( 2 );
        assertEquals( AssetCache.getText( 4 ), items()[2] );
        assertFalse( saved().musicOn );
    }
}
