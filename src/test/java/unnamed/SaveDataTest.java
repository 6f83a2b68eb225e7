package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The single record of "CTULU SCORE": read back as written, or defaults when there is none. */
public class SaveDataTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Emulator.boot();
    }

    @Before
    public void noStore()
    {
        try
        {
            RecordStore.deleteRecordStore( "CTULU SCORE" );
        }
        catch ( Exception e )
        {
        }
    }

    @Test
    public void goodRecordIsReadBack() throws Exception
    {
        SaveData data = new SaveData();
        data.set( 4, 7, 2, 80, 3 );
        data.musicOn = false;
        data.save();
        data.close();

        SaveData read = new SaveData();
        assertEquals( 4, read.score );
        assertEquals( 7, read.level );
        assertEquals( 2, read.lives );
        assertEquals( 80, read.coins );
        assertEquals( 3, read.bestTime );
        assertFalse( read.musicOn );
        read.close();
    }

    @Test
    public void missingRecordGivesDefaultsAndOneRecord() throws Exception
    {
        SaveData data = new SaveData();
        assertEquals( 0, data.level );
        assertTrue( data.musicOn );
        assertEquals( 1, RecordStore.openRecordStore( "CTULU SCORE", false ).getNumRecords() );
        data.close();
    }
}
