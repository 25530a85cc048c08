/*
 * Builds and drives the game's widget tree, where each GameScreen is either a whole screen filled
 * from a section of a layout file or a label or button inside one. Screens pushed by show() form
 * the static stack that the canvas paints from bottom to top, and whose top receives the commands.
 * paint recurses from a screen into its children. handleCommand offers each command to the focused
 * child first, then moves the focus or fires a button at its parent. setText wraps text once into
 * start/length pairs in lines, and paint reuses them; fonts are shared through a cache keyed by
 * colour and style.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The widget and screen base. A screen sits on the painted stack, screens; its children are the
 * labels, buttons and fields of its layout. Flags: 1 a button (fire sends (265, id) to the
 * parent), 2 text from the left edge, 4 one line, 2048 the other font, 0x1000 hidden, 0x2000
 * focused.
 */
public class GameScreen
{
    /**
     * Screens in painting order; the last element is the top, which current() returns and the
     * canvas sends input to.
     */
    public static Vector screens = new Vector();
    /**
     * Cache of Font objects keyed by colour and style, so every widget with the same colour and
     * style shares one Font.
     */
    private static Hashtable fonts = new Hashtable();

    /**
     * init sets the clip equal to the bounds; paint applies the clip and sets it again after the
     * cursor is drawn.
     */
    public int x, y, width, height, clipX, clipY, clipW, clipH, flags, id;
    public String content = "";
    /**
     * Start/length pairs filled by wrapText, two ints a wrapped line; only the first lineCount
     * pairs are read by paint.
     */
    public int[] lines = new int[4];
    public int lineCount, maxLines = 1;
    /**
     * Set only by the label constructor; a layout screen keeps it null and its lineCount stays 0,
     * so paint's text loop never reaches it.
     */
    public Font textFont;
    // 0xFF00FF as the background draws none
    public int textColor = 0xFFFFFF, backgroundColor = 0xFF00FF;
    /**
     * moveFocus gives the focus only to focusable children that are not hidden.
     */
    public boolean focusable;
    public Vector children = new Vector();
    /**
     * The parent passed to init: it receives a button's (265, id) command and draws its focus
     * cursor, and close removes this widget from its children.
     */
    public GameScreen screenListener;
    public int initState;

    public GameScreen()
    {
    }

    /** A label, shown at once; with flag 1 a button. */
    public GameScreen(GameScreen parent, int id, int x, int y, int w, int h, int flags, int textColor, int backgroundColor, String text)
    {
        // init links the label into the parent's children before the font and line table are
        // built.
        init(parent, id, x, y, w, h, flags);
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        textFont = getFont(textColor, (flags & 2048) != 0);
        // Example: a 40-pixel-high label with 12-pixel lines gets 40 / 12 = 3 lines; flag 4, or a
        // height under one line, gives 1.
        maxLines = (flags & 4) != 0 ? 1 : Math.max(1, h / textFont.lineHeight);
        // Two slots a line plus four spare; wrapText zeroes every slot past the ones it fills.
        lines = new int[maxLines * 2 + 4];
        focusable = (flags & 1) != 0;
        // setText must come after textFont, width and maxLines are set, because wrapText measures
        // with them.
        setText(text);
        repaint();
    }

    /** A screen with the children of one layout of the layout file. */
    public GameScreen(GameScreen parent, String path, String layoutName, boolean hidden)
    {
        // A layout screen covers a fixed 128 by 128 area; when hidden it starts with flag 0x1000,
        // so paint skips it and all its children.
        init(parent, 0, 0, 0, 128, 128, hidden ? 0x1000 : 0);
        // An unreadable resource gives an empty string, so the search below fails and the screen
        // keeps no children.
        String data = readText(path);
        // readText has already dropped carriage returns, so the header match also works for files
        // with CRLF line ends.
        int at = data.indexOf("[" + layoutName + "]\n");
        if (at < 0) {
            return;
        }
        at = data.indexOf('\n', at) + 1;
        // one child a line: id x y w h flags textColor backgroundColor textId (-1 no text)
        while (at < data.length() && data.charAt(at) != '[') {
            int end = data.indexOf('\n', at);
            String row = data.substring(at, end < 0 ? data.length() : end).trim();
            // The position moves on before parsing, so a blank or '#' row that is skipped still
            // advances.
            at = end < 0 ? data.length() : end + 1;
            if (row.length() == 0 || row.charAt(0) == '#') {
                continue;
            }
            int[] v = new int[9];
            for (int i = 0; i < 9; i++) {
                int space = row.indexOf(' ');
                String field = space < 0 ? row : row.substring(0, space);
                // The two colour fields (index 6 and 7) are hexadecimal, so "FFFFFF" reads as
                // white; all other fields are decimal.
                v[i] = Integer.parseInt(field, i == 6 || i == 7 ? 16 : 10);
                row = space < 0 ? "" : row.substring(space + 1).trim();
            }
            // The new child adds itself to this screen's children in init; a textId below 0 gives
            // an empty label.
            new GameScreen(this, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8] < 0 ? "" : Rocky.strings.getString(v[8]));
        }
    }

    /**
     * Reads one byte per char and drops every carriage return; a missing resource or read error
     * returns whatever was read, possibly nothing.
     */
    static String readText(String path)
    {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = Rocky.class.getResourceAsStream(path);
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        return text.toString();
    }

    /**
     * Bounds and clip are set together; the widget joins its parent's children on every call.
     */
    public void init(GameScreen parent, int id, int x, int y, int w, int h, int flags)
    {
        screenListener = parent;
        this.id = id;
        this.x = clipX = x;
        this.y = clipY = y;
        width = clipW = w;
        height = clipH = h;
        this.flags = flags;
        if (parent != null) {
            parent.children.addElement(this);
        }
    }

    public static GameScreen current()
    {
        return screens.isEmpty() ? null : (GameScreen) screens.lastElement();
    }

    /**
     * Only empties the stack; the screens keep their children and their timers.
     */
    public static void clearScreens()
    {
        screens.removeAllElements();
    }

    public static Font getFont(int color, boolean other)
    {
        // Example: white 0xFFFFFF gives key 0x1FFFFFE plain and 0x1FFFFFF for the other font.
        Integer key = new Integer(color * 2 + (other ? 1 : 0));
        Font font = (Font) fonts.get(key);
        if (font == null) {
            font = new Font(color, other);
            fonts.put(key, font);
        }
        return font;
    }

    /** Fills lines with start/length pairs, breaking at spaces unless anywhere; returns the count. */
    public static int wrapText(Font font, String text, int[] lines, int width, int maxLines, boolean anywhere)
    {
        // Each pass takes one line beginning at start, until maxLines lines are filled or the text
        // runs out.
        int count = 0;
        int start = 0;
        int length = text.length();
        while (start < length && count < maxLines) {
            int end = start;
            int space = -1;
            int lineWidth = 0;
            // The end > start test always admits the first char, so a char wider than the whole
            // line still makes progress.
            while (end < length && text.charAt(end) != '\n') {
                lineWidth += font.charWidth(text.charAt(end));
                if (lineWidth > width && end > start) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            int next = end;
            // A newline ends the line and is skipped rather than drawn.
            if (end < length && text.charAt(end) == '\n') {
                next = end + 1;
            } else if (end < length && !anywhere && space > start) {
                end = space;
                next = space + 1;
            }
            lines[count * 2] = start;
            lines[count * 2 + 1] = end - start;
            count++;
            start = next;
        }
        // Pairs left from an earlier, longer text are cleared.
        for (int i = count * 2; i < lines.length; i++) {
            lines[i] = 0;
        }
        return count;
    }

    /**
     * The border is drawn w - 1 by h - 1, so the box covers exactly w by h pixels.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border)
    {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A screen already on the stack keeps its place. If no child holds the focus yet, the first
     * focusable visible child takes it.
     */
    public void show()
    {
        if (!screens.contains(this)) {
            screens.addElement(this);
        }
        if (focused() == null) {
            moveFocus(1);
        }
        repaint();
    }

    /**
     * Removes the screen from any position in the stack, detaches it from its parent and cancels
     * all its timers.
     */
    public void close()
    {
        screens.removeElement(this);
        if (screenListener != null) {
            screenListener.children.removeElement(this);
        }
        Scheduler.cancel(this);
        repaint();
    }

    public GameScreen findChild(int childId)
    {
        for (int i = 0; i < children.size(); i++) {
            GameScreen child = (GameScreen) children.elementAt(i);
            if (child.id == childId) {
                return child;
            }
        }
        return null;
    }

    /**
     * The first child flagged 0x2000; moveFocus clears the old flag before setting a new one.
     */
    private GameScreen focused()
    {
        for (int i = 0; i < children.size(); i++) {
            GameScreen child = (GameScreen) children.elementAt(i);
            if ((child.flags & 0x2000) != 0) {
                return child;
            }
        }
        return null;
    }

    /** Moves the focus to the next (1) or previous (-1) focusable child, round the list. */
    private boolean moveFocus(int step)
    {
        GameScreen old = focused();
        int count = children.size();
        // With no focus yet the search starts at -1 going forward or at 0 going back, so step 1
        // finds the first eligible child and step -1 the last.
        int at = old == null ? (step > 0 ? -1 : 0) : children.indexOf(old);
        for (int i = 1; i <= count; i++) {
            // The double modulo keeps negative indexes in range: with 3 children, at 0 and step -1
            // gives (-1 % 3 + 3) % 3 = 2. With no children the loop never runs.
            GameScreen child = (GameScreen) children.elementAt(((at + step * i) % count + count) % count);
            if (child.focusable && (child.flags & 0x1000) == 0) {
                if (old != null) {
                    old.flags &= ~0x2000;
                }
                child.flags |= 0x2000;
                // The newly focused child receives command 263 with its own id.
                child.handleCommand(263, child.id, 0);
                repaint();
                return true;
            }
        }
        return false;
    }

    public void setText(String text)
    {
        content = text == null ? "" : text;
        // Two pixels are left free on each side, hence width - 4.
        lineCount = wrapText(textFont, content, lines, width - 4, maxLines, false);
    }

    public void paint(Graphics g)
    {
        if ((flags & 0x1000) != 0) {
            return;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (backgroundColor != 0xFF00FF) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        // Frame and cursor are drawn only for a focused button (flags 0x2000 and 1 both set) that
        // has a parent.
        if ((flags & 0x2001) == 0x2001 && screenListener != null) {
            g.setColor(textColor);
            g.drawRect(x, y, width - 1, height - 1);
            // a screen without a cursor image keeps the frame
            try {
                screenListener.paintCursor(g, this);
            } catch (RuntimeException e) {
            }
            // Set again because paintCursor may have changed the clip.
            g.setClip(clipX, clipY, clipW, clipH);
        }
        for (int i = 0; i < lineCount; i++) {
            // The block of maxLines lines is centred vertically, so short text sits where a full
            // block would start. Example: height 20, 12-pixel lines, maxLines 1 gives top = y + 4.
            int top = y + (height - textFont.lineHeight * maxLines) / 2 + i * textFont.lineHeight;
            String line = content.substring(lines[i * 2], lines[i * 2] + lines[i * 2 + 1]);
            // Flag 2 draws from 2 pixels inside the left edge; otherwise each line is centred.
            if ((flags & 2) != 0) {
                textFont.drawString(g, x + 2, top, line, -1, 0);
            } else {
                textFont.drawString(g, x + width / 2, top, line, -1, 2);
            }
        }
        // Children are drawn after the text, on top of it.
        for (int i = 0; i < children.size(); i++) {
            ((GameScreen) children.elementAt(i)).paint(g);
        }
    }

    /**
     * Called by a focused button's paint on its parent; returns false and draws nothing here.
     */
    public boolean paintCursor(Graphics g, GameScreen child)
    {
        return false;
    }

    /** Offers the command to the focused child, then moves the focus or presses the button. */
    public int handleCommand(int type, int code, int value)
    {
        GameScreen focus = focused();
        if (focus != null && focus.handleCommand(type, code, value) != 0) {
            return 1;
        }
        // A key press (513) with game action UP (1) or DOWN (6) moves the focus back or forward.
        if (type == 513 && (code == 1 || code == 6)) {
            return moveFocus(code == 6 ? 1 : -1) ? 1 : 0;
        }
        // The right soft key (518) or a FIRE press (8) on a button sends its id to the parent as
        // command 265.
        if ((type == 518 || type == 513 && code == 8) && (flags & 1) != 0 && screenListener != null) {
            return screenListener.handleCommand(265, id, 0);
        }
        return 0;
    }

    /**
     * Called by Scheduler with the ms since the last call and the timer's period; does nothing
     * here.
     */
    public void onTimer(int elapsed, int timerId)
    {
    }

    /**
     * Any widget change repaints the whole canvas; before the canvas exists nothing is drawn.
     */
    public void repaint()
    {
        if (Rocky.canvas != null) {
            Rocky.canvas.repaint();
        }
    }
}
