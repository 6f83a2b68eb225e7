package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A store with a bad record gives the defaults and is left with one good record. */
public class SaveTest
{
    @Test
    public void badRecordGivesDefaults() throws Exception
    {
        boot();
        RecordStore store = RecordStore.openRecordStore( "CTULU SCORE", true );
        store.addRecord( new byte[] { 0, 0, 0 }, 0, 3 );
        launch();
        waitForMenu();
        assertEquals( "no continue", 3, items().length );
        assertEquals( "sound on", AssetCache.getText( 2 ), items()[1] );
        store = RecordStore.openRecordStore( "CTULU SCORE", false );
        assertEquals( 1, store.getNumRecords() );
        assertEquals( 21, store.getRecordSize( 1 ) );
    }
}
