package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Job 10: with a saved level the main menu's first item resumes from that level. */
public class ContinueJobTest
{
    @Test
    public void continueResumesTheSavedLevel() throws Exception
    {
        startToMenu( 3 );
        assertEquals( 4, items().length );
        assertEquals( AssetCache.getText( 0 ), items()[0] );
        play();
        assertEquals( 3, gameInt( "level" ) );
        assertEquals( AssetCache.getInstance().startCell, playerCell() );
    }
}
