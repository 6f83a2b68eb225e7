/*
 * Checks how AssetCache loads levels and theme images from the packed game resources, after the
 * emulator has been started to the main menu once for the whole class. The level test reads a map
 * as a row-major byte array of width times height. It also checks that asking again for the same
 * level returns the very same array. The image test tells themes apart only by whether the cached
 * Image instances are replaced. The archive test calls the private readImage through reflection on
 * a stream that delivers its data in small pieces.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level files parsed and cached per level; theme images swapped only when the theme changes. */
public class AssetCacheTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // -1 leaves the record store empty; these tests only need the game running, not any saved
        // progress.
        Emulator.startToMenu( -1 );
    }

    @Test
    public void levelFileIsParsedAndCached()
    {
        AssetCache cache = AssetCache.getInstance();
        byte[] map = cache.getLevelMap( 0 );
        assertEquals( 10, cache.levelWidth );
        assertEquals( 4, cache.levelHeight );
        assertEquals( 40, map.length );
        assertEquals( 1, map[0] );
        assertEquals( 2, map[39] );
        // Cells are indexed row times width plus column, so 21 in a 10-wide map is row 2, column
        // 1, and 28 is row 2, column 8.
        assertEquals( "start cell", 21, cache.startCell );
        assertEquals( "goal cell", 28, cache.goalCell );
        // The same instance comes back, so a repeated request is served from the cache; asking for
        // level 1 then replaces the stored dimensions.
        assertSame( map, cache.getLevelMap( 0 ) );
        cache.getLevelMap( 1 );
        assertEquals( 12, cache.levelWidth );
    }

    @Test
    public void themeImagesChangeOnlyWithTheTheme()
    {
        AssetCache cache = AssetCache.getInstance();
        cache.getLevelMap( 2 );
        Image background = AssetCache.tileImages[6];
        Image ground = AssetCache.images[1];
        // Levels 2 and 3 keep the same Image objects, while level 8 brings new ones in both
        // arrays.
        cache.getLevelMap( 3 );
        assertSame( background, AssetCache.tileImages[6] );
        assertSame( ground, AssetCache.images[1] );
        cache.getLevelMap( 8 );
        assertNotSame( background, AssetCache.tileImages[6] );
        assertNotSame( ground, AssetCache.images[1] );
    }

    /** A packed archive whose stream hands out a few bytes per read, as a jar's stream may. */
    @Test
    public void archiveEntriesAreReadWholeFromAStreamThatDeliversThemInParts() throws Exception
    {
        // Each read is capped at 16 bytes, so readImage must keep reading until it has the full
        // size of an entry; a single read call would come back short.
        InputStream parts = new FilterInputStream( AssetCache.class.getResourceAsStream( "/img128x128/res" ) )
        {
            public int read( byte[] b, int off, int len ) throws IOException
            {
                return super.read( b, off, Math.min( len, 16 ) );
            }
        };
        DataInputStream stream = new DataInputStream( parts );
        // The layout read here is an int count, then one int size per entry, then the entries back
        // to back.
        int[] sizes = new int[stream.readInt()];
        for ( int i=0; i < sizes.length; i++ ) sizes[i] = stream.readInt();
        Method readImage = AssetCache.class.getDeclaredMethod( "readImage", DataInputStream.class, int.class );
        readImage.setAccessible( true );
        for ( int i=0; i < sizes.length; i++ )
        {
            assertNotNull( "entry " + i, readImage.invoke( null, stream, sizes[i] ) );
        }
        // End of stream right after the last entry shows that each entry took exactly its stated
        // size.
        assertEquals( -1, stream.read() );
    }
}
