package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts with the system fonts. Font 100 is the small plain font and 101 the
 * small bold one; texts are drawn in a light colour, since callers draw them on dark boxes.
 */
final class TextRenderer
{
    private static final int TEXT_COLOR = 0xffffff;

    private static Font getFont( int font )
    {
        return Font.getFont( Font.FACE_SYSTEM, font == 101 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    public static void drawString( Graphics g, String s, int x, int y, int anchor )
    {
        drawString( g, s, x, y, anchor, 100 );
    }

    public static void drawString( Graphics g, String s, int x, int y, int anchor, int font )
    {
        Font f = getFont( font );
        // Graphics.drawString refuses VCENTER, so the text is centred on y by hand.
        if ( (anchor & Graphics.VCENTER) != 0 )
        {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= f.getHeight()/2;
        }
        g.setFont( f );
        g.setColor( TEXT_COLOR );
        g.drawString( s, x, y, anchor );
    }

    public static int getStringWidth( String s, int font )
    {
        return getFont( font ).stringWidth( s );
    }

    public static int getLineHeight( int font )
    {
        return getFont( font ).getHeight();
    }

    /**
     * Breaks text at spaces into lines no wider than width pixels; a word wider than that gets
     * a line of its own.
     */
    public static String[] wrapText( String text, int width, int font )
    {
        Font f = getFont( font );
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while ( start <= text.length() )
        {
            int end = text.indexOf( ' ', start );
            if ( end < 0 ) end = text.length();
            String word = text.substring( start, end );
            start = end + 1;
            if ( word.length() == 0 ) continue;
            String joined = line.length() == 0 ? word : line + " " + word;
            if ( line.length() > 0 && f.stringWidth( joined ) > width )
            {
                lines.addElement( line );
                joined = word;
            }
            line = joined;
        }
        if ( line.length() > 0 ) lines.addElement( line );

        String[] result = new String[lines.size()];
        lines.copyInto( result );
        return result;
    }

    public static void drawLines( Graphics g, String[] lines, int x, int y, int anchor, int font )
    {
        int height = getLineHeight( font );
        for ( int i=0; i < lines.length; i++ )
        {
            drawString( g, lines[i], x, y + i*height, anchor, font );
        }
    }
}
