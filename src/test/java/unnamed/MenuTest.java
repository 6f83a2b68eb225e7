package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The main menu's selection wraps, '*' selects, and without a save the options shift by one. */
public class MenuTest
{
    @Test
    public void selectionWrapsAndOptionsShiftWithoutSave() throws Exception
    {
        startToMenu( -1 );
        assertArrayEquals( "no continue item",
            new String[] { AssetCache.getText( 1 ), AssetCache.getText( 2 ), AssetCache.getText( 3 ) }, items() );
        press( UP );
        assertEquals( 2, selected() );
        press( DOWN );
        assertEquals( 0, selected() );

        // The first item is option 1, new game: the text screen before level 1.
        press( STAR );
        waitForText();
        assertEquals( 0, gameInt( "level" ) );
    }
}
