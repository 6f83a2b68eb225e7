/*
 * Exercises private GameThread rules through reflection on an 8 x 4 map that emptyMap rebuilds
 * before each test. The tables and counts are static, so one constructed GameThread serves for
 * calling methods. Each test places the player, blocks or objects it needs, calls a rule such as
 * planBlockPath, setBonusKind, launchBonus, placeObject or updateTimedCell, and reads the
 * resulting fields back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules GameThread's play rests on, run on a small map set up in its tables. */
public class GameRulesTest
{
    /**
     * The null arguments are enough here because the tests only call the methods below and never
     * run the game loop.
     */
    private final GameThread game = new GameThread( null, null, null );
    private byte[] tiles;
    private int[] cells;

    /**
     * Passes null as the target, so it works only for static fields.
     */
    static void setField( String name, Object value ) throws Exception
    {
        Field f = GameThread.class.getDeclaredField( name );
        f.setAccessible( true );
        f.set( null, value );
    }

    /**
     * Takes the first declared method with the given name and argument count; argument types are
     * not compared, and boxed ints reach int parameters through invoke.
     */
    Object call( String name, Object... args ) throws Exception
    {
        for ( Method m : GameThread.class.getDeclaredMethods() )
        {
            if ( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
            {
                m.setAccessible( true );
                return m.invoke( game, args );
            }
        }
        throw new NoSuchMethodException( name );
    }

    /** An empty 8 x 4 map whose bottom row is wall. */
    @Before
    public void emptyMap() throws Exception
    {
        // Cells are indexed row*8 + column, so row 3 (indices 24 to 31) is the wall floor set
        // below.
        setField( "mapColumns", 8 );
        setField( "mapRows", 4 );
        tiles = (byte[]) Emulator.game( "tileTypes" );
        cells = (int[]) Emulator.game( "cellData" );
        Arrays.fill( tiles, (byte) 0 );
        Arrays.fill( cells, 0 );
        for ( int col=0; col < 8; col++ ) tiles[3*8 + col] = 1;
        // Clears what an earlier test or game run left in the shared object and block tables.
        Arrays.fill( (Actor[]) Emulator.game( "objects" ), null );
        Arrays.fill( (Actor[]) Emulator.game( "blocks" ), null );
        setField( "objectCount", 0 );
        setField( "blockCount", 0 );
        game.soundOn = false;
    }

    /**
     * Puts the player and a block at the given cells and returns the direction planBlockPath chose
     * for the block.
     */
    private int blockPath( int row, int col, int playerRow, int playerCol ) throws Exception
    {
        Actor player = (Actor) Emulator.game( "player" );
        player.init( playerCol, playerRow, 24, 0 );
        Actor block = Actor.obtain();
        block.init( col, row, 15, 0 );
        call( "planBlockPath", block );
        return block.dir;
    }

    @Test
    public void blockChoosesItsPathTowardsThePlayer() throws Exception
    {
        // The block is at row 2, column 1 and the player at row 2, column 5, on the same floor, so
        // the block goes in direction 0.
        assertEquals( "along the floor", 0, blockPath( 2, 1, 2, 5 ) );
        // Tile 7 at column 3 on rows 1 and 2 forms the ladder the next two cases use.
        tiles[1*8 + 3] = 7;
        tiles[2*8 + 3] = 7;
        // The player is one row up and one column right of the block, an equal pull both ways, and
        // the block takes direction 1 up the ladder.
        assertEquals( "a tie goes up the ladder", 1, blockPath( 2, 3, 1, 4 ) );
        // At row 1, column 3 the cell to the right has an empty tile below it, so the block cannot
        // step sideways and takes direction 3 instead.
        assertEquals( "no sideways step off a ladder without ground", 3, blockPath( 1, 3, 1, 5 ) );
    }

    @Test
    public void bonusChargesDependOnTheKind() throws Exception
    {
        GameThread.setProgress( 0, 0, 0, 0, 0 );
        // Kind 80 twice gives 3 and then 6, so a repeat of the same kind adds charges; kinds 20,
        // 22 and 79 give 5, 5 and 10.
        int[] kinds = { 80, 80, 20, 22, 79 };
        int[] counts = { 3, 6, 5, 5, 10 };
        for ( int i=0; i < kinds.length; i++ )
        {
            call( "setBonusKind", kinds[i] );
            assertEquals( "after kind " + kinds[i], counts[i], ((Integer) Emulator.game( "bonusCount" )).intValue() );
        }
    }

    @Test
    public void firingIsRefusedWithoutCharges() throws Exception
    {
        setField( "flyingCount", 0 );
        GameThread.setProgress( 0, 0, 0, 80, 0 );
        // Nothing may be launched, so flyingCount stays at the 0 set just above.
        call( "launchBonus", 10, 2, 1, 0 );
        assertEquals( 0, ((Integer) Emulator.game( "flyingCount" )).intValue() );
    }

    @Test
    public void timedObjectExpiresAndTakesWhatEntersIt() throws Exception
    {
        // Row 2, column 4 in the 8-wide map is cell 20.
        int cell = 2*8 + 4;
        call( "placeObject", 2, 4 );
        // The top byte of a cell holds the object's index plus one, hence the -1.
        Actor timed = ((Actor[]) Emulator.game( "objects" ))[(cells[cell] >>> 24) - 1];
        assertTrue( timed.isTimed() );
        // The first slot of the manager's effects array is taken to be the flash that placeObject
        // added.
        Actor flash = ((Actor[]) Emulator.get( EffectManager.getInstance(), "effects" ))[0];
        assertFalse( "flash placed in pixels", flash.onGrid );
        assertEquals( GameThread.columnToPixel( 4 ), flash.col );
        assertEquals( GameThread.rowToPixel( 2 ), flash.row );
        call( "updateTimedCell", 2, 4 );
        assertNotEquals( "still set", 0, cells[cell] >>> 24 );
        // A timer in the past makes the next update expire the object and clear the cell's top
        // byte.
        timed.timer = System.currentTimeMillis() - 1;
        call( "updateTimedCell", 2, 4 );
        assertEquals( "expired", 0, cells[cell] >>> 24 );

        call( "placeObject", 2, 4 );
        Actor block = Actor.obtain();
        block.init( 4, 2, 15, 0 );
        ((Actor[]) Emulator.game( "blocks" ))[0] = block;
        setField( "blockCount", 1 );
        // Bit 16 marks a block in the cell, so the update takes the block from the blocks table
        // and clears the whole cell.
        cells[cell] |= 1 << 16;
        call( "updateTimedCell", 2, 4 );
        assertNull( "block taken", ((Actor[]) Emulator.game( "blocks" ))[0] );
        assertEquals( 0, cells[cell] );
    }
}
