/*
 * Walks both pages of the help screen from the main menu and from the pause menu. It checks each
 * page's text range and that the second press returns to the menu the help was opened from.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** How to play shows two pages, then goes back to the menu it came from. */
public class HelpTest
{
    static void readHelp( int item ) throws Exception
    {
        choose( item );
        assertEquals( 1, menuState() );
        // Page one holds the 8 texts starting at text 7; one fire press brings the 11 texts
        // starting at 17.
        assertArrayEquals( AssetCache.getTextRange( 7, 8 ), (String[]) get( menu(), "helpLines" ) );
        press( FIRE );
        assertArrayEquals( AssetCache.getTextRange( 17, 11 ), (String[]) get( menu(), "helpLines" ) );
        press( FIRE );
        assertEquals( 0, menuState() );
    }

    @Test
    public void helpReturnsToItsMenu() throws Exception
    {
        startToMenu( -1 );
        readHelp( 2 );
        // Without a save, the main menu's first item is text 1.
        assertEquals( AssetCache.getText( 1 ), items()[0] );

        newGameToPauseMenu();
        // In the pause menu, help is item 3.
        readHelp( 3 );
        assertEquals( "pause menu again", AssetCache.getText( 0 ), items()[0] );
    }
}
