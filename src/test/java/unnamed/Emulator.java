package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs game.ICtulhuMidlet in MicroEmulator's headless launcher and presses keys on
 * the real GameCanvas, the way the host delivers them.
 */
final class Emulator
{
    static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
    static final int STAR = '*', POUND = '#';

    /** Starts MicroEmulator's headless launcher with no MIDlet yet, so the record store can be prepared. */
    static void boot() throws Exception
    {
        Headless.main( new String[] { "--appclassloader", "system" } );
    }

    /** Starts game.ICtulhuMidlet in the booted emulator. */
    static void launch() throws Exception
    {
        Common common = (Common) MIDletBridge.getMicroEmulator();
        org.microemu.app.launcher.Launcher.addMIDletEntry( new MIDletEntry( "game", game.ICtulhuMidlet.class ) );
        common.getLauncher().startApp();
        common.initMIDlet( true );
    }

    /**
     * Starts the game with no record in the store when level is below 0; otherwise first writes
     * the record a previous session would have left.
     */
    static void start( int level, int pushes, int collected, boolean musicOn ) throws Exception
    {
        boot();
        if ( level >= 0 )
        {
            SaveData data = new SaveData();
            data.set( pushes, level, collected, 0, 0 );
            data.musicOn = musicOn;
            data.save();
        }
        launch();
    }

    /** Starts the game and waits for the main menu. */
    static void startToMenu( int level, int pushes, int collected, boolean musicOn ) throws Exception
    {
        start( level, pushes, collected, musicOn );
        waitForMenu();
    }

    static void waitForMenu() throws Exception
    {
        waitFor( "main menu", 20000, () -> menu() != null && menuState() == 0 && items() != null );
    }

    static void startToMenu( int level ) throws Exception
    {
        startToMenu( level, 0, 0, true );
    }

    /** Moves the menu selection down to index and selects it with fire. */
    static void choose( int index ) throws Exception
    {
        while ( selected() != index ) press( DOWN );
        press( FIRE );
    }

    static String[] items() throws Exception
    {
        return (String[]) get( menu(), "items" );
    }

    /** 0 menu, 1 help, 3 splash, 4 intro picture. */
    static int menuState() throws Exception
    {
        return ((Integer) get( menu(), "state" )).intValue();
    }

    static int selected() throws Exception
    {
        return ((Integer) get( menu(), "selected" )).intValue();
    }

    /** Takes the menu's first item and waits until the level is played. */
    static void play() throws Exception
    {
        choose( 0 );
        waitFor( "play", 8000, gameState( 2 ) );
    }

    /** Waits until the given level is loaded and played. */
    static void nextLevel( int level ) throws Exception
    {
        waitFor( "level " + level, 5000, () -> gameInt( "level" ) == level && gameInt( "state" ) == 2 );
    }

    /** Waits for the text screen shown before a level, until it takes keys. */
    static void waitForText() throws Exception
    {
        waitFor( "text screen", 5000, () -> menu() == null && gameInt( "state" ) == 0 && ((Boolean) game( "showHint" )).booleanValue() );
        // The screen clears any earlier key right after it shows the hint.
        Thread.sleep( 100 );
    }

    /** From a main menu without a save: new game, past the text into level 1, then '#'. */
    static void newGameToPauseMenu() throws Exception
    {
        choose( 0 );
        waitForText();
        press( FIRE );
        waitFor( "play", 3000, gameState( 2 ) );
        press( POUND );
        waitFor( "pause menu", 2000, () -> menu() != null );
    }

    /** Holds the key until the player has entered the cell, then waits until he stands in it. */
    static void walk( int key, int cell ) throws Exception
    {
        holdUntil( key, "player in cell " + cell, playerAt( cell ) );
        waitFor( "player settled", 2000, () -> player().onGrid );
    }

    static Actor player() throws Exception
    {
        return (Actor) game( "player" );
    }

    static MenuController menu()
    {
        return GameCanvas.getController();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Key code of a game action, or the character itself for '*', '#' and digits. */
    static int code( int key )
    {
        return key >= '#' ? key : GameThread.display.getKeyCode( key );
    }

    static void hold( int key, long millis ) throws Exception
    {
        display().keyPressed( code( key ) );
        Thread.sleep( millis );
        display().keyReleased( code( key ) );
        Thread.sleep( 60 );
    }

    /** A short press, long enough for the game thread's 50 ms frame to see it. */
    static void press( int key ) throws Exception
    {
        hold( key, 120 );
    }

    /** Holds the key until the condition holds, then releases it. */
    static void holdUntil( int key, String what, Condition c ) throws Exception
    {
        display().keyPressed( code( key ) );
        try
        {
            waitFor( what, 8000, c );
        }
        finally
        {
            display().keyReleased( code( key ) );
        }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor( String what, long timeout, Condition c ) throws Exception
    {
        long end = System.currentTimeMillis() + timeout;
        while ( !c.holds() )
        {
            if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + what );
            Thread.sleep( 5 );
        }
    }

    static Object get( Object target, String name ) throws Exception
    {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field f = type.getDeclaredField( name );
        f.setAccessible( true );
        return f.get( target instanceof Class ? null : target );
    }

    static Object game( String name ) throws Exception
    {
        return get( GameThread.class, name );
    }

    static int gameInt( String name ) throws Exception
    {
        return ((Integer) game( name )).intValue();
    }

    /** The map cell that holds the player, or -1. */
    static int playerCell() throws Exception
    {
        int[] cells = (int[]) game( "cellData" );
        int count = gameInt( "mapColumns" ) * gameInt( "mapRows" );
        for ( int i=0; i < count; i++ )
        {
            if ( (cells[i] & 0xFF) == 0xFF ) return i;
        }
        return -1;
    }

    static Condition playerAt( final int cell )
    {
        return () -> playerCell() == cell;
    }

    static Condition gameState( final int state )
    {
        return () -> gameInt( "state" ) == state;
    }

    /** The colour of a pixel of the 128 x 128 buffer the game draws into. */
    static int pixel( int x, int y ) throws Exception
    {
        int[] rgb = new int[1];
        ((Image) get( GameCanvas.class, "buffer" )).getRGB( rgb, 0, 1, x, y, 1, 1 );
        return rgb[0] & 0xFFFFFF;
    }

    /** Reads the saved record the way the next start reads it. */
    static SaveData saved() throws Exception
    {
        return new SaveData();
    }
}
