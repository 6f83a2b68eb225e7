package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** With a saved level the main menu's first item resumes from that level. */
public class ContinueTest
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
