/*
 * Exercises SaveData against the emulator's record store "CTULU SCORE", which is deleted before
 * each test. It checks a round trip of every field and that a missing store gives defaults and
 * creates one record. It also checks that a record store manager that cannot open any store still
 * lets the game reach its default menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** The single record of "CTULU SCORE": read back as written, or defaults when there is none. */
public class SaveDataTest
{
    /**
     * Only the emulator is started; no MIDlet is running, so RecordStore can be used directly.
     */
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
            // When there is no store yet, the exception is ignored and the test starts from
            // nothing.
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
        // The arguments are pushes, level, collected, bonus kind and bonus count, as the reads
        // below confirm.
        data.set( 4, 7, 2, 80, 3 );
        data.musicOn = false;
        data.save();
        // The record is closed so that the second SaveData reads it back through a fresh open.
        data.close();

        SaveData read = new SaveData();
        assertEquals( 4, read.pushes );
        assertEquals( 7, read.level );
        assertEquals( 2, read.collected );
        assertEquals( 80, read.bonusKind );
        assertEquals( 3, read.bonusCount );
        assertFalse( read.musicOn );
        read.close();
    }

    @Test
    public void missingRecordGivesDefaultsAndOneRecord() throws Exception
    {
        SaveData data = new SaveData();
        assertEquals( 0, data.level );
        assertTrue( data.musicOn );
        // Creating a SaveData when no store exists leaves exactly one record behind.
        assertEquals( 1, RecordStore.openRecordStore( "CTULU SCORE", false ).getNumRecords() );
        data.close();
    }

    /** A device with no room for the store: the game still starts, from the defaults. */
    @Test
    public void storeThatCannotBeOpenedGivesTheDefaultMenu() throws Exception
    {
        Common common = (Common) MIDletBridge.getMicroEmulator();
        final RecordStoreManager real = common.getRecordStoreManager();
        // The proxy throws RecordStoreFullException on every openRecordStore and passes all other
        // calls to the real manager.
        common.setRecordStoreManager( (RecordStoreManager) Proxy.newProxyInstance( getClass().getClassLoader(),
                new Class[] { RecordStoreManager.class }, ( proxy, method, args ) ->
                {
                    if ( method.getName().equals( "openRecordStore" ) ) throw new RecordStoreFullException();
                    return method.invoke( real, args );
                } ) );
        try
        {
            Emulator.launch();
            Emulator.waitForMenu();
            // Three items means no continue item, the same menu as with no save.
            assertEquals( 3, Emulator.items().length );
        }
        finally
        {
            // Restored in finally so that the real manager is back even if the launch or the wait
            // fails.
            common.setRecordStoreManager( real );
        }
    }
}
