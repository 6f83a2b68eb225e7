/*
 * Drives the front end. A background thread shows the splash logo, then the intro image while
 * assets load, then the main menu. After that, the canvas forwards key actions to handleKey and
 * asks paint to draw the current state. Menus are text ranges from AssetCache, and a selected
 * entry maps to an option number that starts, resumes or ends a GameThread, toggles music or opens
 * the two-page how-to-play help. Saved progress and the music setting live in one SaveData held
 * for the whole session, and keys are ignored until the startup thread has finished.
 */
package unnamed;

import game.ICtulhuMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Controls menu things
 * 
 */
public final class MenuController implements Runnable
{
    
    private GameThread game = null;
    /**
     * Set when the menu was opened from a running game; option 0 then resumes instead of starting,
     * selection indices need no shift, and help returns to the pause menu.
     */
    private boolean pausedMenu = false;
    /**
     * Static, so the setting outlives a controller; it is copied into each GameThread as it starts
     * or resumes.
     */
    private static boolean soundOn = true;
    // 0 = menu, 1 = help, 3 = splash, 4 = intro image
    private int state = 3;

    private String items[] = null;
    private String[] helpLines = null;
    private int selected = 0;
    /**
     * 0 for the main and pause menus, 2 for the help pages; handleMenuKey and handleHelpKey only
     * react to these ids.
     */
    private int menuId = 0;

    private ICtulhuMidlet midlet = null;
    private GameCanvas canvas = null;
    
    private Thread thread = null;
    private SaveData settings = null;
    private int step = 0;
    private long startMillis = 0;
    /**
     * True while run() plays the splash and loading; handleKey drops every key until it turns
     * false.
     */
    private boolean running = true;
       
    public MenuController( ICtulhuMidlet m, GameCanvas c )
    {
        canvas = c;        
        // Registered first so the canvas paints through this controller, which begins in the
        // splash state.
        GameCanvas.setController( this );
        
        // Reset asset cache
        AssetCache.getInstance().loadLogo();
        
        // SaveData gives the defaults when its store cannot be opened, so settings is set for
        // later uses such as buildMainMenu.
        try
        {
            settings = new SaveData();
            soundOn = settings.musicOn;
        }
        catch ( Exception e )
        {
        }
        if ( soundOn )
        {
            AssetCache.getInstance().playMusic();
        }
        // run() never reads midlet, so assigning it after the thread starts does not affect the
        // splash sequence.
        thread = new Thread( this );
        thread.start();
        
        midlet = m;
    }
    
    // Load help texts proceeding with tutorial
    private void loadStage()
    {
        String[] actions = null;
        
        switch( step ) 
        {
        
            case 0 : actions = AssetCache.getTextRange(3, 1);
                helpLines = AssetCache.getTextRange(7, 8);
                break;
            case 1 : actions = AssetCache.getTextRange(3, 1);
                helpLines = AssetCache.getTextRange(17, 11);
                break;            
        }
        
        // setMenu forces state 0, so state is set back to 1 afterwards to show the help page.
        setMenu( actions, 2 );
        state = 1;
        GameCanvas.requestRedraw();
        canvas.repaint();
    }
    
    private final static int screenHeight()
    {
        return 128;
    }

    private final static int screenWidth()
    {
        return 128;
    }
        
    /**
     * A saved level above 0 gets the list from getTextRange(0, 4); otherwise getTextRange(1, 3) is
     * used, and handleSelect adds 1 to the index so both lists reach the same option numbers. The
     * second-to-last entry is the sound toggle, relabelled to match soundOn.
     */
    private void buildMainMenu()
    {
        String[] menu = null;
        if ( settings.level > 0 )
        {
            menu = AssetCache.getTextRange(0, 4);
        }
        else
        {
            menu = AssetCache.getTextRange(1, 3);
        }
        if ( soundOn )
        {
            // Sound is on, so add option to turn it off
            menu[menu.length-2] =  AssetCache.getText(2);
        }
        else
        {
            // Set option to turn sound on
            menu[menu.length-2] =  AssetCache.getText(4);
        }
     
        
        setMenu(menu, 0);

    }
        
    public final void openPauseMenu()
    {
        GameCanvas.setController(this);
        pausedMenu = true;
        String[] menuItems = AssetCache.getTextRange(0, 4);
        if ( soundOn )
            menuItems[menuItems.length-2] = AssetCache.getText(2);
        else
            menuItems[menuItems.length-2] = AssetCache.getText(4);
        setMenu(menuItems, 0);
        
    }
    
    /**
     * Brings the front end back from a game: this controller takes keys again, menu music
     * restarts, zero progress is written, then the main menu is rebuilt.
     */
    public final void resetGame()
    {
        canvas.clearAction();
        GameCanvas.setController( this );
        pausedMenu = false;
        helpLines = new String[10];
        if ( soundOn )
            AssetCache.getInstance().playMusic();
        
        storeResults( 0, 0, 0, 0, 0 );
                        
        buildMainMenu();

        GameCanvas.requestRedraw();
        canvas.repaint();                
    }
    
    public final void restoreProgress()
    {
        GameThread.setProgress(settings.level, settings.pushes, settings.collected, settings.bonusKind, settings.bonusCount);        
    }
    
    public final void storeResults( int level, int pushes, int collected, int bonusKind, int bonusCount )
    {
        // Failures, including a SaveData that could not be created, are swallowed so the menu
        // keeps working without saving.
        try
        {
            settings.set( pushes, level, collected, bonusKind, bonusCount );
            settings.save();       
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Sets new menu.
     * @param items Items to render in menu
     * 
     * @param menuId Identifier for menu
     */
    private void setMenu( String[] items, int menuId )
    {
        // Every menu change sets GameThread's view origin to 5,5, returns to state 0 with the
        // first entry selected, and forces a full redraw.
        GameThread.viewX = 5;
        GameThread.viewY = 5;
        
        state = 0;
        
        this.items = items;
        selected = 0;
        this.menuId = menuId;
        GameCanvas.requestRedraw();
        canvas.repaint();
    }

    /***
     * Render our menu
     */
    public final void paint( Graphics g )
    {
        switch ( state )
        {
            case 0 : 
                // Menu
                drawBoard(g);                
                drawMenu(g);
                break;
            case 1 :
                // Help
                drawBoard( g );
                drawHelp(g);
                break;
            case 3 :
            {                
                g.setColor(0xffffff);
                g.fillRect(0,0,screenWidth(),screenHeight());
                // Draw splash
                g.drawImage(AssetCache.getLogo( 0 ), screenWidth()/2, screenHeight()/2, Graphics.HCENTER|Graphics.VCENTER );
            }
            break;
            case 4 :
            {
                // Draw intro image
                g.drawImage(AssetCache.getLogo(1),0,0,Graphics.LEFT|Graphics.TOP);
            }
            break;
        }
    } 

    
    /**
     * This draws the current situation on board 
     */
    private static void drawBoard( Graphics g )
    {
        int xpos = 0;
        int ypos = 0;
        // Set clipping area to board
        GameThread.setViewClip( g );
        GameThread.drawBackground( g );        
        // Draws 7 rows of 6 cells, 21 pixels apart, from row 6 up to row 0, so lower-index rows
        // are drawn last and overlap earlier ones. For example, an item in row 0 with zero offsets
        // has ypos 8 and its bottom edge at 28.
        for ( int i=6; i >= 0; i-- )
        {
            for ( int j=0; j < 6; j++ )
            {
                final byte item = AssetCache.board[i*6+j];                
                if ( item != 0 )
                {
                    xpos = j*21 + AssetCache.getOffsetX( item );
                    ypos = i*21 + 21 + AssetCache.getOffsetY( item ) - 13;

                    // Just use tile image
                    g.drawImage( AssetCache.getImage(item,0), xpos,ypos+20, Graphics.BOTTOM|Graphics.LEFT );
                }
            }
        }
        
        // Remove clipping and translations
        GameThread.restoreClip( g );
    }
        
    /***
     * Handles key pressesd by user.
     */
    public final void handleKey( final int key )
    {
        // Keys arriving during the splash and loading are dropped; states 3 and 4 have no handler
        // either.
        if ( running ) return;
        switch ( state )
        {
            case 0:
            {
                handleMenuKey( key );
            }
            break;
            case 1:
                handleHelpKey( key );
                break;                
            default: 
        }

        try
        {
            // Repaint only while a controller is set
            if ( GameCanvas.getController() != null )
                canvas.repaint();
        }
        catch ( Exception e1 )
        {            
        }
    }

    /**
     * Draw main menu and submenus
     */
    private void drawMenu( Graphics g )
    {                
        int middle;
        // Centres the soft-key images in the bottom 16 pixels: for an image 10 high, middle is 3
        // and the top lands at 115.
        middle = 8 - AssetCache.getImage(91,0).getHeight()/2;
        
        g.drawImage( AssetCache.getImage(91,0), screenWidth()-7, screenHeight()-16+middle, Graphics.RIGHT|Graphics.TOP );
        g.drawImage( AssetCache.getImage(92,0), 7, screenHeight()-16+middle, Graphics.LEFT|Graphics.TOP );
                
        // items
        for ( int i=0; i < items.length; i++ )
        {
              g.setColor(0);
              // Each item gets a black shadow box offset one pixel right and down, then a coloured
              // box, with text centred at y 50, 68, 86 and so on.
              g.fillRoundRect(screenWidth()/2-35+1,50+i*18-6+1,70,13,10,10);
              g.setColor(0x3b4645);              
              g.fillRoundRect(screenWidth()/2-35,50+i*18-6,70,13,10,10);
              String item = items[i];
              TextRenderer.drawString( g, item, screenWidth()/2, 50+i*18, Graphics.HCENTER|Graphics.VCENTER );
              if ( i == selected )
              {
                  int width = TextRenderer.getStringWidth( item, 101 );
                  g.drawImage( AssetCache.getImage(82,0), screenWidth()/2 + width/2 + 3, 50 + i*18, Graphics.VCENTER|Graphics.LEFT );                                    
              }
        }
        g.setColor(0);
            
    }

    
    /***
     * This draws help texts for player
     */
    private void drawHelp( Graphics g )
    {
        final int height = TextRenderer.getLineHeight( 101 );
        String item;
        GameThread.drawPopup(g, helpLines);
        item = items[selected];

        // Angle brackets are added only when there is more than one action entry.
        if ( items.length > 1 )
            item = "<"+item+">";
        
        TextRenderer.drawString( g, item, screenWidth()/2, screenHeight()-height, Graphics.HCENTER|Graphics.VCENTER );             
    }
    
    /**
     * Handle a key in the menu
     */
    private void handleMenuKey( final int key )
    {
        // Menu keyhandler
        switch ( menuId )
        {
            case 0 : 
                handleSelect( key );
                break;
        }        
    }
    

    private void handleHelpKey( final int key )
    { 
        switch ( menuId )
        {
            case 2 :
                confirmChoice(); 
                
                break;
        }        
    }


    /**
     * Proceed from the help screen
     */
    private void confirmChoice()
    {
        // Page 0 moves on to page 1; after the last page, help returns to whichever menu opened
        // it, as recorded in pausedMenu.
        if ( menuId == 2 && step < 1 )
        {
            step++;
            loadStage();
        }
        else if ( !pausedMenu )
        {
            buildMainMenu();    
        }
        else
        {            
            openPauseMenu();
        }
    }

    /**
     * Confirm current selected option from menu
     */
    private void handleSelect( int key )
    {
        // First check if selection was made
        if ( !moveSelection( key ) )
        {            
            switch ( key )
            {
                // Fire, left soft key or '*' selects
                case 4 :
                case 12 :
                case 14 : 
                    // Without saved progress the shorter list from buildMainMenu starts one option
                    // later, so 1 is added; its first entry maps to option 1, new game. No
                    // selected index reaches 4, so exit comes only through the keys below.
                    if ( settings.level > 0 || pausedMenu )
                        executeOption( selected );
                    else
                        executeOption( selected+1 );
                    break;                
                // Right soft key or '#' exits
                case 13 : // fallthrough
                case 15 : executeOption( 4 ); break;
            }
        }
    }


    /**
     * This executes action indicated by option. 
     */
    private void executeOption( int option )
    {        
        switch ( option )
        {
            case 0 : // resume, or start new
                // From the pause menu, option 0 resumes the existing GameThread with the current
                // sound setting; otherwise a game starts at the saved level.
                if ( pausedMenu )
                {
                    // Pass sound setting to game
                    game.soundOn = soundOn;
                    if ( soundOn ) AssetCache.getInstance().stopMusic();
                    // Resume game
                    game.resumeGame();                            
                }
                else
                {
                    // Start game
                    startGame( settings.level );
                    
                }
                    
                break;
            case 1 : // new game
                storeResults( 0, 0, 0, 0, 0 );
                startGame( 0 );
                break;
            case 2 :
                // Toggles sound, saves it, and relabels the second-to-last entry, the same slot
                // buildMainMenu and openPauseMenu use for the toggle.
                soundOn = !(soundOn);
                try
                {
                    settings.musicOn = soundOn;
                    settings.save();
                }
                catch ( Exception e )
                {
                }
                if ( soundOn )
                {
                    AssetCache.getInstance().playMusic();
                    items[items.length-2] = AssetCache.getText(2);                            
                }
                else
                {
                    items[items.length-2] = AssetCache.getText(4);
                    AssetCache.getInstance().stopMusic();
                }
                canvas.repaint();
                break;
            case 3 : 
                // How to play
                step = 0;
                loadStage();
                break;
            case 4 : // exit
            {
                // The store is closed before the midlet is destroyed; a close failure does not
                // stop the exit.
                try
                {
                    settings.close();
                }
                catch ( Exception e )
                {}
                // Exit game
                AssetCache.getInstance().stopMusic();
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * update selection in menu. 
     */
    private boolean moveSelection( int key )
    {        
        switch (key)
        {
            case 3:
                // Down wraps from the last entry to the first: with 4 items, 3 becomes 0, and up
                // from 0 gives 3. Returning true tells handleSelect the key was used for
                // navigation.
                selected = (selected+1)%items.length;                    
                return true;
                
            case 1:
                if ( selected == 0 ) selected = items.length-1;
                else selected--;
                return true;

            default:
                break;                    
        }
        return false;
    }    

    private void startGame( final int level )
    {
        try
        {
            game = new GameThread( midlet, this, canvas );
        }
        catch ( final Exception e )
        {
            e.printStackTrace();
            return;
        }
                
        midlet.setGame( game );
        pausedMenu = false;
        // The level comes from the caller, while the counters are the saved ones.
        GameThread.setProgress(level, settings.pushes,settings.collected,settings.bonusKind,settings.bonusCount);
        game.soundOn = soundOn;
        if ( soundOn ) AssetCache.getInstance().stopMusic();
        
        // Free memory before the game starts
        System.gc();
        game.resumeGame();    
    }

    public final void run()
    {
        GameThread.display = canvas;
        // Wait until the canvas is shown
        while ( !canvas.isShown() ) { }
        
        // Draw the splash screen
        GameCanvas.requestRedraw();
        canvas.repaint();
        canvas.serviceRepaints();        
        
        startMillis = System.currentTimeMillis();
        while ( running )
        {            
            // Each 2500 ms stage advances once: the splash gives way to the intro image, then the
            // intro to the main menu. startMillis is reset before loadAssets, so if loading takes
            // longer than 2500 ms the menu follows as soon as it returns.
            if ( System.currentTimeMillis() - startMillis > 2500 )
            {
                if ( 4 != state )
                {
                    // Move to intro image
                    state = 4;
                    GameCanvas.requestRedraw();
                    canvas.repaint();
                    canvas.serviceRepaints();
                    startMillis = System.currentTimeMillis();
                    
                    // Clear cache
                    AssetCache.getInstance().releaseLogo();
                    System.gc();                                        
                    
                    // Tell canvas that we have to preload 
                    // assets to cache
                    canvas.forceFrame = true;                    
                    // forceFrame is true only during loadAssets, so any repaint meanwhile draws
                    // progress from AssetCache counts instead of this controller.
                    AssetCache.getInstance().loadAssets();                    
                    canvas.forceFrame = false;                                        
                }
                else
                {                    
                    // Clearing running ends the loop and the thread, and lets handleKey accept
                    // keys on the menu built next.
                    running = false;
                    buildMainMenu();
                }
            }
        }
    }   

}
