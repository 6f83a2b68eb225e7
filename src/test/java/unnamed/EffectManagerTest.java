/*
 * Drives EffectManager directly, one tick() at a time, and reads back the actor's frame, position
 * and removal. Looping, one-shot and timed effects are each added and ticked a few times. Delayed
 * moves are followed in pixel steps until the actor snaps back onto the grid.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Frame animation, removal by repeats or by time, and delayed moves that snap to their cell. */
public class EffectManagerTest
{
    /**
     * JUnit makes a new test instance per method, so each test gets an empty manager.
     */
    private final EffectManager effects = new EffectManager();

    /**
     * Every actor starts at column 2, row 3, with the given type as its base frame.
     */
    private static Actor actor( int type )
    {
        Actor a = Actor.obtain();
        a.init( 2, 3, type, 0 );
        return a;
    }

    @Test
    public void loopingEffectPingPongsBetweenItsFrames()
    {
        Actor a = actor( 24 );
        effects.addEffect( a, 0, 2 );
        int[] frames = new int[4];
        for ( int i=0; i < frames.length; i++ )
        {
            effects.tick();
            frames[i] = a.getAbsoluteFrame();
        }
        // With two frames starting at 24, the frame alternates 25, 24, 25, 24 over four ticks.
        assertArrayEquals( new int[] { 25, 24, 25, 24 }, frames );
    }

    @Test
    public void oneShotEffectIsRemovedAfterItsRepeats()
    {
        Actor a = actor( 46 );
        effects.addTimedEffect( a, 0, 3, -1 );
        effects.tick();
        assertTrue( effects.containsEffect( a ) );
        effects.tick();
        assertFalse( effects.containsEffect( a ) );
        // With three frames from 46 and no end time, the effect is gone after two ticks and is
        // left on its last frame, 46 + 2 = 48.
        assertEquals( 48, a.getAbsoluteFrame() );
    }

    @Test
    public void timedEffectIsRemovedAndStoppedAtItsEnd() throws Exception
    {
        Actor a = actor( 1000 );
        a.dir = 0;
        // Ends 40 ms from now; the 60 ms sleep passes that time, so the next tick removes the
        // effect and sets dir to -1.
        effects.addTimedEffect( a, 150, 2, System.currentTimeMillis() + 40 );
        effects.tick();
        assertTrue( effects.containsEffect( a ) );
        Thread.sleep( 60 );
        effects.tick();
        assertFalse( effects.containsEffect( a ) );
        assertEquals( -1, a.dir );
    }

    @Test
    public void delayedMoveTravelsInPixelsThenSnapsToTheNextCell()
    {
        Actor a = actor( 24 );
        effects.queueDelayedEffect( a, 3, 2, 0 );
        effects.tick();
        assertFalse( a.onGrid );
        // After one tick the actor is off the grid and its col holds a pixel value, 2*21 + 12.
        assertEquals( 2*21 + 12, a.col );
        effects.tick();
        assertTrue( a.onGrid );
        assertEquals( 3, a.col );
        assertEquals( 3, a.row );

        // Large actors take four ticks at half speed.
        Actor big = actor( 1000 );
        effects.queueDelayedEffect( big, 3, 2, 3 );
        for ( int i=0; i < 3; i++ ) effects.tick();
        // After three of its four ticks the big actor's row holds the pixel value 3*21 + 21 + 3*6;
        // the fourth tick puts it back on the grid at row 4.
        assertEquals( 3*21 + 21 + 3*6, big.row );
        effects.tick();
        assertTrue( big.onGrid );
        assertEquals( 4, big.row );
    }
}
