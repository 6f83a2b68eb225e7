/*
 * From a fresh main menu, pressing '#' must stop the menu music, end the MIDlet and leave the
 * score store holding its single record.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** '#' in the main menu saves, stops the music and ends the MIDlet. */
public class ExitTest
{
    @Test
    public void poundEndsTheMidlet() throws Exception
    {
        startToMenu( -1 );
        // Reads the static musicPlayer before the press, so its clearing afterwards shows the
        // music was stopped.
        assertNotNull( "menu music", get( AssetCache.class, "musicPlayer" ) );
        press( POUND );
        waitFor( "MIDlet ended", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof game.ICtulhuMidlet) );
        assertNull( get( AssetCache.class, "musicPlayer" ) );
        assertEquals( 1, RecordStore.openRecordStore( "CTULU SCORE", false ).getNumRecords() );
    }
}
