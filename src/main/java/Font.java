import javax.microedition.lcdui.Graphics;

/**
 * The game's text font in one colour, drawn with the device's own small system font (the other
 * font is its bold style).
 */
public final class Font
{
    /**
     * The device's own small system font; the bold style stands for the other font.
     */
    private final javax.microedition.lcdui.Font face;
    private final int color;
    public int lineHeight;

    Font(int color, boolean other)
    {
        face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                other ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN,
                javax.microedition.lcdui.Font.SIZE_SMALL);
        this.color = color;
        // Labels divide their height by this to get the number of lines they show.
        lineHeight = face.getHeight();
    }

    public int charWidth(int ch)
    {
        return face.charWidth((char) ch);
    }

    public int stringWidth(String text, int start, int length)
    {
        return face.substringWidth(text, start, length);
    }

    /** Draws length characters of text (-1 all of it); anchor 0 left, 2 centre, 4 right. */
    public void drawString(Graphics g, int x, int y, String text, int length, int anchor)
    {
        // A negative length draws the whole text. A length past the end of the text throws from
        // substring.
        if (length >= 0) {
            text = text.substring(0, length);
        }
        g.setColor(color);
        g.setFont(face);
        // The text is always hung from its top edge. Any anchor but 2 or 4 draws from the left.
        g.drawString(text, x, y, Graphics.TOP | (anchor == 2 ? Graphics.HCENTER : anchor == 4 ? Graphics.RIGHT : Graphics.LEFT));
    }
}
