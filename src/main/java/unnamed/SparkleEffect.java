package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Particle class for small particle effects
 */
final public class SparkleEffect {

    /** Point x coord */
    private int baseX; 
    /** Point y coord */
    private int baseY;
    private int xs[];
    private int ys[];
    private int count;
    public long startTime;
    public int dxs[]; 
    public int dys[];
    private int kind;
    private int altKind;
    
    /** 
     * Create new sparkle effect using given values. Kind is an image
     * index; if -1 a pixel is drawn.
     */
    public SparkleEffect(int kind, int baseX, int baseY, int deltaRnd, int particles, int time )
    {
        this.kind = kind;
        // The single-kind effect draws every particle with the same image.
        altKind = kind;
        startTime = System.currentTimeMillis();
        dxs = null;
        dys = null;
        initParticles(baseX, baseY, 1, 1, deltaRnd, particles, time);
    }

  
    /**
     * Create big spakle that consists of two different kinds of sparkles
     */
    public SparkleEffect(int kind, int baseX, int baseY, int width, int height, int deltaRndX, int particles, int time, int secondKind)
    {
        this.kind = kind;
        startTime = System.currentTimeMillis();
        dxs = null;
        dys = null;
        initParticles(baseX, baseY, width, height, deltaRndX, particles, time);
        // Set after initParticles, so the second half of the particles renders with secondKind
        // instead of kind.
        altKind = secondKind;
    }
    
    /**
     * Initiates particles
     */
    private void initParticles( int baseX, int baseY, int width, int height, int deltaRndX, int particles, int time )
    {
        Random rnd = new Random();
        xs = new int[particles];
        ys = new int[particles];
        dxs = new int[particles];
        dys = new int[particles];
        count = particles;
        this.baseX = baseX;
        this.baseY = baseY;
    
        for ( int i=0; i < particles; i++ )
        {
            // Set some random values
            dxs[i] = ((rnd.nextInt()%8));
            // Initial vertical velocity is zero or upward, from 0 to -15, so particles rise before
            // gravity pulls them down.
            dys[i] = -Math.abs(rnd.nextInt()%16);
                        
            // Width and height must be at least 1 or the modulo throws; the single-point
            // constructor passes 1 for both.
            xs[i] = this.baseX+(Math.abs(rnd.nextInt()) % width);
            ys[i] = this.baseY+(Math.abs(rnd.nextInt()) % height);
        }
    }

    /**
     * Update particle x,y position
     */
    final public void update()
    {
        for ( int i=0; i < count; i++ )
        {

            ys[i]+=dys[i];
            xs[i]+=dxs[i];
            // Acts as gravity: each update adds one to the vertical speed, so a particle starting
            // at -15 peaks after 15 updates.
            dys[i]++;
        }
    }
    
    
    /**
     * Render all particles
     */
    final public void render( Graphics g )
    {
        // Normal color
        int normal = g.getColor();
        // White color
        g.setColor(0xffffff);
        for ( int i=0; i < count; i++ )
        {
            
            if ( kind == -1 )
            {
                // Draw pixel
                g.drawLine(xs[i],ys[i],xs[i],ys[i]);
            }
            else
            {
                int use = kind;
                // The first half of the particles uses kind and the second half altKind; with 20
                // particles, indices 10 to 19 use altKind.
                if (i >= count/2)
                {
                    use = altKind;
                }
                // Draw image
                g.drawImage(AssetCache.getImage(use,0), GameThread.toScreenX( xs[i] ), 
                    GameThread.toScreenY(ys[i]), Graphics.HCENTER | Graphics.VCENTER);
                
            }
        }
        
        // Restore old color
        g.setColor( normal );
        
    }

}
