package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameThread;
import unnamed.MenuController;

/**
 * Midlet class
 */
public class ICtulhuMidlet
    extends MIDlet {

    /**
     * Set by the menu when a game starts; stays null until then, and pauseApp only halts a
     * non-null game.
     */
    private GameThread currentGame = null; 
    
    private MenuController menu = null;
    private GameCanvas canvas = null;
        
    public ICtulhuMidlet()
    {
        // Create game canvas
        canvas = new GameCanvas( this );
        // The menu controller registers itself on the canvas and starts the splash thread, so the
        // canvas must exist first.
        menu = new MenuController( this, canvas );
    }
    
    public void startApp() 
    {
        // Show the canvas once the menu exists
        if ( menu != null )
        {            
            // Set created canvas to display
            Display.getDisplay(this).setCurrent( canvas );
        }
    }

    public void setGame( GameThread game )
    {
        currentGame = game;
        
    }

    // Pause if we lose focus
    public void pauseApp() 
    {
        if ( currentGame != null )
        {                      
            currentGame.halt();
        }
    }

    public void destroyApp(boolean unconditional) {
    }
}
