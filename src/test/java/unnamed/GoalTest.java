package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** At the goal the beam takes the player out, the next level loads and the progress is saved. */
public class GoalTest
{
    @Test
    public void goalBeamsOutLoadsNextLevelAndSaves() throws Exception
    {
        startToMenu( 6 );
        play();
        holdUntil( RIGHT, "beam out", gameState( 6 ) );
        waitFor( "player gone", 2000, () -> player().hidden );
        nextLevel( 7 );
        SaveData saved = saved();
        assertEquals( 7, saved.level );
        assertEquals( "the creature taken on the way", 1, saved.pushes );
    }
}
