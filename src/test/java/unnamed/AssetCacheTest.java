package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level files parsed and cached per level; theme images swapped only when the theme changes. */
public class AssetCacheTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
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
        assertEquals( "start cell", 21, cache.mapOffsetX );
        assertEquals( "goal cell", 28, cache.mapOffsetY );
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
        cache.getLevelMap( 3 );
        assertSame( background, AssetCache.tileImages[6] );
        assertSame( ground, AssetCache.images[1] );
        cache.getLevelMap( 8 );
        assertNotSame( background, AssetCache.tileImages[6] );
        assertNotSame( ground, AssetCache.images[1] );
    }
}
