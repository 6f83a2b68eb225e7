/*
 * Checks TextRenderer on a booted emulator: wrapped lines must fit the width unless a line is one
 * word, and must rejoin to the input; VCENTER drawing must keep lit pixels within half a line
 * height of the anchor y.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Word wrapping to a pixel width, and text centred on y although MIDP refuses VCENTER. */
public class TextRendererTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Emulator.boot();
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth()
    {
        String text = "one two three four five six seven eight nine ten";
        String[] lines = TextRenderer.wrapText( text, 40, 101 );
        assertTrue( lines.length > 2 );
        StringBuffer joined = new StringBuffer();
        for ( int i=0; i < lines.length; i++ )
        {
            // A line over the width passes only when it has no space, that is a single word that
            // cannot be split.
            assertTrue( lines[i], TextRenderer.getStringWidth( lines[i], 101 ) <= 40 || lines[i].indexOf( ' ' ) < 0 );
            // Rejoining with single spaces shows wrapping drops only the break spaces and loses no
            // words.
            joined.append( i == 0 ? "" : " " ).append( lines[i] );
        }
        assertEquals( text, joined.toString() );
        assertArrayEquals( "a long word keeps a line of its own", new String[] { "abcdefghijklmnopqrstuvwxyz", "ab" },
            TextRenderer.wrapText( "abcdefghijklmnopqrstuvwxyz ab", 20, 100 ) );
    }

    @Test
    public void vcenterCentresTheTextOnY()
    {
        Image image = Image.createImage( 60, 60 );
        Graphics g = image.getGraphics();
        g.setColor( 0 );
        g.fillRect( 0, 0, 60, 60 );
        TextRenderer.drawString( g, "Hg", 30, 30, Graphics.HCENTER | Graphics.VCENTER );
        int half = TextRenderer.getLineHeight( 100 ) / 2;
        int[] rgb = new int[60*60];
        image.getRGB( rgb, 0, 60, 0, 0, 60, 60 );
        int top = -1, bottom = -1;
        for ( int i=0; i < rgb.length; i++ )
        {
            // A blue channel above 0x80 marks drawn text against the black fill; i / 60 turns the
            // pixel index into a row, so top ends as the first lit row and bottom as the last.
            if ( (rgb[i] & 0xff) > 0x80 )
            {
                if ( top < 0 ) top = i / 60;
                bottom = i / 60;
            }
        }
        assertTrue( "text drawn from " + top, top >= 30 - half );
        assertTrue( "text drawn to " + bottom, bottom <= 30 + half );
    }
}
