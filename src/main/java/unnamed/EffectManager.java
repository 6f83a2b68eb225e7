/*
 * Runs the short-lived visual effects drawn over the board: frame-animated actors, actors sliding
 * between cells, and particle sparkles. Each kind lives in fixed-size parallel arrays with a live
 * count. Removal swaps the last entry into the freed slot, so list order is not kept. The game
 * loop calls tick() to advance animations, moves and sparkle lifetimes, and render() to draw
 * effects and then sparkles; reset() empties all three lists. Adding to a full list is silently
 * ignored, except in placeDelayed, which snaps the item straight to its target instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Manages all effects.
 * 
 */
public final class EffectManager
{
    /**
     * Lazily created by getInstance(); the default constructor is also public, so separate managers
     * can exist.
     */
    private static EffectManager instance = null; 
    /**
     * At most five sparkles exist at once; addSparkle and addBigSparkle drop requests beyond that.
     */
    private SparkleEffect[] sparkles = null;
    private int sparkleCount = 0;
    /**
     * Index i of effects, effectForward, effectFrames, effectRepeats and effectEndTimes describes
     * the same actor, so every write and removal must touch all five arrays together.
     */
    private Actor[] effects = null;
    private int effectCount = 0;    
    private boolean[] effectForward = null;    
    private int[] effectFrames = null;
    private int[] effectRepeats = null;
    /**
     * 0 means animate until removed, -1 means remove after one run of repeats frames, and a
     * positive value is the System.currentTimeMillis() deadline after which tick removes the
     * effect.
     */
    private long[] effectEndTimes = null;
    /**
     * Parallel to delayedY, delayedX and delayedTicks; delayedX and delayedY hold the target cell,
     * not pixels.
     */
    private Actor[] delayedEffects = null;
    private int delayedCount = 0;
    private int[] delayedY = null;
    private int[] delayedX = null;
    private int[] delayedTicks = null;
    
    public EffectManager()
    {
        sparkles = new SparkleEffect[5];
        sparkleCount = 0;
        effects = new Actor[10];
        effectCount = 0;
        effectForward = new boolean[10];
        effectFrames = new int[10];
        effectRepeats = new int[10];
        effectEndTimes = new long[10];        
        delayedEffects  = new Actor[10];
        delayedCount = 0;
        delayedY = new int[10];
        delayedX = new int[10];
        delayedTicks = new int[10];
    }
    
    public static EffectManager getInstance()
    {
        if ( instance == null ) instance = new EffectManager();
        return instance;
    }

    public final void reset()
    {
        clearDelayed();
        clearEffects();
        clearSparkles();
    }
    
    public final void render( Graphics g  )
    {
        Actor e = null;
        long time = System.currentTimeMillis();
        for ( int i=0; i < effectCount; i++ )
        {
            e = effects[i];
            // Effects whose timer lies after the current time are skipped, and sparkles are drawn
            // after all effects so they appear on top.
            if ( e.isVisible() && e.timer <= time )
            {                
                e.draw(g);
            }               
        }
        for ( int i=0; i < sparkleCount; i++ )
        {
            sparkles[i].render( g );
        }
    }
    
    public final void tick()
    {
        long time = System.currentTimeMillis();
        Actor effect = null;
        
        // Proceed all effects
        for ( int i=effectCount-1; i >= 0; i-- )
        {
            effect = effects[i];
            if ( effectEndTimes[i] > 0 && effectEndTimes[i] < time )
            {
                // Time to remove
                removeEffect( effect );
            }
            else
            if ( time - effect.timer >= effect.tickInterval )
            {
                // Do animation proceeding
                if ( effectForward[i] )
                {
                    // Increase
                    effect.nextFrame();                    
                }
                else
                {
                    // Decrease
                    effect.prevFrame();
                }
                
                effect.resetTime();
                
                // increase frame count and start looping to the
                // opposite direction
                effectFrames[i]++;
                // With repeats 2, frames starts at 1 and the first tick raises it to 2, which
                // flips the direction and sets frames back to 1; the actor steps forward, back,
                // forward, alternating between two frames each frameInterval.
                if ( effectFrames[i] == effectRepeats[i] )
                {
                    if ( effectEndTimes[i] == -1 )
                    {
                        // This is just one shot effect,
                        // so remove it
                        removeEffect( effect );
                    }
                    else
                    {
                        effectForward[i] = !effectForward[i];
                        effectFrames[i] = 1;
                    }
                }
            }
                       
        }
        
        // Proceed delayed moves
        for ( int i=delayedCount-1; i >= 0; i-- )
        {
            effect = delayedEffects[i];            
            // The decrement comes first, so an item queued with 2 ticks gets one applyVelocity and
            // snaps on the second tick; with 4 it moves three times before snapping.
            delayedTicks[i]--;
            if ( delayedTicks[i] > 0 )
            {
                effect.applyVelocity();
            }
            else
            {
                // Move finished, snap to target
                effect.col = delayedX[i];
                effect.row = delayedY[i];
                effect.onGrid = true;
                                
                removeDelayed( effect );
            }
        }
        
        // Remove sparkles after 5 seconds
        for ( int i=sparkleCount-1; i >= 0; i-- )
        {
            if ( time - sparkles[i].startTime >= 5000 )
            {
                removeSparkle( sparkles[i] );
            }
            else
            {
                sparkles[i].update();
            }
        }
    }
    
    public final void addSparkle( int kind, int x, int y, int particles )
    {
        if ( sparkles.length <= sparkleCount ) return;
        // The one-argument-set constructor uses a 1 by 1 spawn area, so all particles start on the
        // given point.
        sparkles[sparkleCount] = new SparkleEffect(kind, x,y,100,particles,10);
        sparkleCount++;
    }

    public final void addBigSparkle( int kind, int x, int y, int time, int kind2 )
    {
        if ( sparkles.length <= sparkleCount ) return;
        // Big sparkles spread their particles over a 20 by 20 area from x,y, and the second half
        // of them draw with kind2.
        sparkles[sparkleCount] = new SparkleEffect( kind, x,y,20,20,100,20,time,kind2);
        sparkleCount++;
    }
    
    public final void addEffect( Actor effect, int frameInterval, int repeats )
    {
        addTimedEffect( effect, frameInterval, repeats, 0 );
    }

    /**
     * A repeats value of 1 is refused and the call does nothing, as is any add while all ten slots
     * are taken.
     */
    public final void addTimedEffect( Actor effect, int frameInterval, int repeats, long end )
    {    
        if ( repeats == 1 ) return;
        if ( effects.length <= effectCount ) return;

        // Removing first means re-adding an actor restarts its counters rather than listing it
        // twice.
        removeEffect( effect );
        effects[effectCount] = effect;
        effect.resetTime();
        effectForward[effectCount] = true;
        effectFrames[effectCount] = 1;
        effectRepeats[effectCount] = repeats;
        effectEndTimes[effectCount] = end;

        effect.tickInterval = frameInterval;
        effectCount++;
    }
    
    public final boolean containsEffect( Actor effect )
    {
        for ( int i=0; i < effectCount; i++ )
        {
            if ( effects[i] == effect ) return true;    
        }
        return false;
    }
    
    /**
     * Creates a pooled actor at the cell's pixel position that toggles between two frames every
     * 150 ms until tick removes it about 4000 ms later.
     */
    public final void addFlash( int row, int col )
    {
        long timeout = 4000;
        
        Actor flash = Actor.obtain(); 
        flash.init(GameThread.columnToPixel(col), GameThread.rowToPixel(row), 1000, 0);
        flash.onGrid = false;
        
        addTimedEffect(flash, 150, 2, System.currentTimeMillis()+timeout);
    } 

    /**
     * Matches only off-grid effects, whose col and row hold pixel coordinates, so the cell is
     * converted to pixels first; this finds flashes and puffs placed on that cell.
     */
    public final void removeEffectsAt( int row, int col )
    {
        int x = GameThread.columnToPixel(col);
        int y = GameThread.rowToPixel(row);
        Actor eff = null;
        for ( int i=effectCount-1; i >= 0; i-- )
        {
            eff = effects[i];
            if ( eff.isOffGrid() && eff.col == x && eff.row == y )
            {
                removeEffect( eff );
            }
        }
    }
    
    /**
     * Same as addFlash but with a 600 ms lifetime.
     */
    public final void addPuff( int row, int col )
    {
        long timeout = 600;
               
        Actor puff = Actor.obtain();    
        puff.init( GameThread.columnToPixel(col), GameThread.rowToPixel(row), 1011, 0 );
        puff.onGrid = false;
        
        addTimedEffect( puff, 150, 2, System.currentTimeMillis()+timeout );                
        puff.resetTime();
    }
    
    private void clearEffects()
    {
        // Each removal swaps the last entry into slot 0, so repeatedly removing slot 0 empties the
        // list.
        while ( effectCount > 0 )
        {
            removeEffect( effects[0] );
        }
    }
    
    public final void removeEffect( Actor effect )
    {
        int i;
        for ( i=0; (i < effectCount) && (effect != effects[i]); i++ );
        if ( i == effectCount ) return;
        
        // Only deadline effects get stop(); looping (0) and one-shot (-1) effects are left in
        // their current state.
        if ( effectEndTimes[i] > 0 )
        {
            effects[i].stop();
        }
        effects[i] = effects[effectCount-1];
        effectForward[i] = effectForward[effectCount-1];
        effectFrames[i] = effectFrames[effectCount-1];
        effectRepeats[i] = effectRepeats[effectCount-1];
        effectEndTimes[i] = effectEndTimes[effectCount-1];
        effectCount--;
    }
    
    private void clearDelayed()
    {
        while ( delayedCount > 0 )
        {
            removeDelayed( delayedEffects[0] );
        }
    }
    
    private void removeDelayed( Actor effect )
    {
        int i;
        for ( i=0; (i < delayedCount) && (effect != delayedEffects[i]); i++ );
        if ( i == delayedCount ) return;
        
        delayedEffects[i] = delayedEffects[delayedCount-1];
        delayedTicks[i] = delayedTicks[delayedCount-1];
        delayedY[i] = delayedY[delayedCount-1];
        delayedX[i] = delayedX[delayedCount-1];
        delayedCount--;
    }
    
    private void clearSparkles()
    {
        while ( sparkleCount > 0 )
        {
            removeSparkle( sparkles[0] );
        }
    }
    
    private void removeSparkle( SparkleEffect sparkle )
    {
        int i;
        for ( i=0; (i < sparkleCount) && (sparkle != sparkles[i]); i++ );
        if ( i == sparkleCount ) return;

        sparkles[i] = sparkles[sparkleCount-1];
        sparkleCount--;
    }
    
    /**
     * Converts the start cell to pixels and gives the item a per-tick velocity of 12 pixels along
     * the direction, 6 for large items; tick then moves it and snaps it to the cell one step away
     * by stepX and stepY of dir.
     */
    private void placeDelayed( Actor item, int row, int col, int dir )
    {
        int maxDistance = 12;
        
        // With all ten slots taken the move is not animated: the item snaps to its target cell.
        if ( delayedCount == delayedEffects.length )
        {
            item.col = col+GameThread.stepX[dir];
            item.row = row+GameThread.stepY[dir];
            item.onGrid = true;
            return;
        }
        delayedEffects[delayedCount] = item;            
        item.col = GameThread.columnToPixel( col );
        item.row = GameThread.rowToPixel( row );

        // Calculate the steps needed for the move
        if ( item.isLarge() )
        {
            // Large items take more ticks
            delayedTicks[delayedCount] = 4;
        }
        else
        {
            delayedTicks[delayedCount] = 2;
        }
        
        delayedY[delayedCount] = row+GameThread.stepY[dir];
        delayedX[delayedCount] = col+GameThread.stepX[dir];
        delayedCount++;

        if ( item.isLarge() )
        {
            // Large items move at half speed
            item.setVelocity( maxDistance*GameThread.stepX[dir]/2, maxDistance*GameThread.stepY[dir]/2);
        }
        else
        {
            item.setVelocity( maxDistance*GameThread.stepX[dir], maxDistance*GameThread.stepY[dir]);
        }
        
        
        item.onGrid = false;
    }
    
    public final void queueDelayedEffect( final Actor item, final int row, final int col, final int dir )
    {
        item.onGrid = false;
        // Place item at its start cell and queue the move
        placeDelayed( item, row, col, dir );
    }
    
}
