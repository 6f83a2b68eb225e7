package unnamed;

import game.ICtulhuMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * User interface for game. Takes all commands from user (key presses)
 * and gives all key codes originating from button presses. Soft keys are handled
 * by using static softCodes.  
 */
public final class GameCanvas extends Canvas
{    
    public int action = -1;

    /**
     * Everything is drawn into a fixed 128 by 128 off-screen image and then copied to the canvas.
     */
    private static Image buffer = Image.createImage(128, 128);
    
    private int offsetX = 0;
    private int offsetY = 0;
    
    private ICtulhuMidlet midlet = null;

    private static MenuController controller = null;
    private static boolean needsRedraw = false;
    
    public static int softLeftKey = 0;
    public static int softRightKey = 0;
    
    public boolean forceFrame = false;
    
    public GameCanvas( ICtulhuMidlet midlet ) {
        setFullScreenMode( true );

        // super calls return the real screen size, while the overrides below always return 128.
        int canvasWidth = super.getWidth();
        int canvasHeight = super.getHeight();
        int bufferHeight = getHeight();
        int bufferWidth = getWidth();
        
        int offx = canvasWidth/2 - bufferWidth/2;
        int offy = canvasHeight/2 - bufferHeight/2;
       
        // When the screen is more than 4 pixels smaller than the buffer, the buffer is drawn from
        // the origin instead of centred.
        if ( canvasWidth + 4 < bufferWidth )
        {
            // Canvas is smaller than buffer, so draw at origin
            offx = 0;
        }
        if ( canvasHeight + 4 < bufferHeight )
        {
            // Canvas is smaller than buffer, so draw at origin
            offy = 0;
        }
        offsetX = offx;
        offsetY = offy;
        
        this.midlet = midlet;
        needsRedraw = true;
        
        // Fixed soft-key codes; other devices may send different codes for their soft keys.
        softLeftKey = -202;
        softRightKey = -203;
        
    }    
    
    public static MenuController getController()
    {
        return controller;        
    }

    public static void setController( MenuController con)
    {
        controller = con;
    }

    public final int getHeight()
    {
        return 128;
    }

    public final int getWidth()
    {
        return 128;
    }

    public final void fillBackground( Graphics g, int color )
    {    
        g.setColor( color );
        g.fillRect( 0,0, getWidth(), getHeight() );
    }
    
    private void fillScreenBlack( Graphics g )
    {
        g.setColor( 0x000000 );
        // The width has 50 added and the height is the screen's so the area outside the centred
        // buffer is covered.
        g.fillRect( 0, 0, super.getWidth()+50, super.getHeight() );
    }
    
    private final static Graphics getBufferGraphics()
    {
        return buffer.getGraphics();
    }
    
    private void applyOffset( Graphics g )
    {
        // Set clipping area
        g.setClip( offsetX,offsetY,getWidth(),getHeight() );
        
        // And translate to center of screen
        g.translate(offsetX,offsetY);        
    }
    
    public static void requestRedraw()
    {
        needsRedraw = true;
    }
    
    public final void paint(Graphics g) {
        // A full black clear happens only on request, so the margins are not repainted every
        // frame.
        if ( needsRedraw )
        {
            fillScreenBlack( g );
            needsRedraw = false;
        }
        try
        {
            // Set ours current working area to match buffer
            applyOffset( g );
            
            // Nothing to draw without a buffer
            if ( buffer == null )
            {
                return;
            }
                            
            // Then check which frame we are drawing, and forward 
            // correct things to correct renderer
            if ( forceFrame ) 
            {
                Graphics bg = getBufferGraphics();
                int count = AssetCache.getLoadedCount();
                GameThread.drawProgress(bg, count, AssetCache.getTotalCount() );
            }
            else
            if ( controller != null )
            {                
                controller.paint( getBufferGraphics() );
            }          
            else
            {                
                GameThread.paint( getBufferGraphics() );                
            }            
            g.drawImage(buffer,0,0,Graphics.LEFT|Graphics.TOP);
        }
        catch ( Exception e )
        {            
            e.printStackTrace();
        }

            
    }

    public final void clearAction()
    {
        action = -1;
    }
    /**
    * Maps a pressed key to an action and passes it to the controller.
    * @param key pressed key code
    */
    public final void keyPressed( final int key )
    {
        // Set when the key has no game action
        boolean noGameAction = false;
      
        if ( key == softLeftKey )
        {
            action = 12;
        }
        else 
        if ( key == softRightKey )
        {
            action = 13;
        } // Then check game commands
        else 
        switch( getGameAction( key ))
        {            
            case Canvas.LEFT:
                action = 2;
                break;

            case Canvas.UP:
                action = 1;
                break;
                
            case Canvas.RIGHT:                
                action = 0;
                break;
                
            case Canvas.DOWN:                
                action = 3;
                break;
                
            case Canvas.FIRE:
                action = 4;
                break;

            default:
                // The raw key-code table below is tried instead.
                noGameAction = true;
        }
        if ( noGameAction )
        {              
            // Then check number keys
            switch ( key )
            {
                // Key codes 35 and 42 are the ASCII codes of # and *; digits 2, 4, 6, 8 and 5
                // repeat the directions and fire.
                case 35  /* # */   : action = 15; break;
                case 42  /* * */   : action = 14; break;
                case 49  /* 1 */   : action = 10; break;
                case 50  /* 2 */   : action = 1; break;
                case 51  /* 3 */   : action = 11; break;
                case 52  /* 4 */   : action = 2; break;
                case 53  /* 5 */   : action = 4; break;
                case 54  /* 6 */   : action = 0; break;
                case 55  /* 7 */   : action = 9; break;
                case 56  /* 8 */   : action = 3; break;
            }
        }
        
        if ( controller != null )
        {
            // A key with no mapping passes on the previous action, -1 after a release.
            controller.handleKey( action );
        }
    }

    public final void keyReleased( final int key )
    {        
        action = -1;
    }
    
    public final void hideNotify()
    {
        // Pause the midlet when hidden
        midlet.pauseApp();
    }
}
