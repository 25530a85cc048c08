import javax.microedition.lcdui.Graphics;

public final class TextInputField extends GameScreen {
    public static int cursorColor = 0x000000;
    private int maxLength, cursor, scrollOffset, lastKey, tapIndex, lineIndex;
    private long lastKeyTime;
    private boolean keyPending;
    public Font font;
    
    private static final char[][] keyChars = {
        {' ', '0', '\0'}, {'.', '-', '1', '\0'}, {'A', 'B', 'C', '2', '\0'}, {'D', 'E', 'F', '3', '\0'},
        {'G', 'H', 'I', '4', '\0'}, {'J', 'K', 'L', '5', '\0'}, {'M', 'N', 'O', '6', '\0'},
        {'P', 'Q', 'R', 'S', '7', '\0'}, {'T', 'U', 'V', '8', '\0'}, {'W', 'X', 'Y', 'Z', '9', '\0'}
    };
	
    public TextInputField(GameScreen parent, int id, int x, int y, int width, int height, int fieldFlags, int textColor, int backgroundColor, int maxLen) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        textFont = GameScreen.getFont(this.textColor,  (2048 == (fieldFlags & 2048)) );
        font = textFont;

        flags = fieldFlags;
        maxLines = height / font.lineHeight;
        if (0 >= maxLines) {
            maxLines = 1;
        }
        lines = new int[maxLines * 2 + 4];
        maxLength = maxLen;
        if (0 >= maxLength) {
            maxLength = width / font.charWidth(87) - 1;
        }
        if (1 == maxLines && maxLength * font.charWidth(87) > width) {
            flags |= 4;
        }
        cursor = scrollOffset = lineIndex = 0;
        keyPending = false;
        this.width = width;
        init(parent, id, x, y, width, height, fieldFlags | 2 );
        flags &= ~1;
        lineCount = 0;
        content = "";
        focusable = true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (8192 == (flags & 8192) ) {
            drawCursor(g);
        } 
    }

    public final int handleCommand(int type, int code, int value) {
        switch (type) {
        case 513:
            Scheduler.cancel(this);
            switch (value) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                int keyIndex = value - 48;
                long now = System.currentTimeMillis();
                // Pressing the same key again within a second cycles through its characters
                if (keyPending && value == lastKey && now - lastKeyTime < 1000L ) {
                    tapIndex++;
                    if ('\u0000' == keyChars[keyIndex][tapIndex]) {
                        tapIndex = 0;
                    }
                } else {
                    if (keyPending) {
                        keyPending = false;
                        cursor++;
                    }
                    tapIndex = 0;
                }
                boolean last = false;
                if (32 == (flags & 32) && 16 == (flags & 16) && 49 == value) {
                    return 1;
                }
                if ( ((flags & 8) == 8 && 49 != value) || ((flags & 16 ) == 16 && 49 == value) ) {
                    while ('\u0000' != keyChars[keyIndex][tapIndex + 1]) {
                        tapIndex++;
                    }
                    last = true;
                } else {
                    if (32 == (flags & 32) && '\u0000' == keyChars[keyIndex][tapIndex + 1]) {
                        tapIndex = 0;
                    }
                }
                if (!last) {
                    keyPending = true;
                    Scheduler.schedule(this, 1000);
                } else {
                    keyPending = false;
                }
                lastKey = value;
                lastKeyTime = now;
                insertChar(keyChars[keyIndex][tapIndex], last);
                return 1;

            default:
                switch (code) {
                case 1:
                    keyPending = false;
                    if (maxLines > 1 && lineIndex > 0) {
                        cursor -= lines[lineIndex * 2] - lines[(lineIndex - 1) * 2];
                        int lineEnd = lines[(lineIndex - 1) * 2] + lines[(lineIndex - 1) * 2 + 1];
                        if (cursor > lineEnd) {
                            cursor = lineEnd;
                        }
                        break;
                    }
                    return 0;

                case 2:
                    keyPending = false;
                    if (0 != cursor) {
                    	cursor--;
                    }
                    break;

                case 5:
                    keyPending = false;
                    if (cursor < content.length() && cursor <= maxLength ) {
                    	cursor++;
                    }
                    break;

                case 6:
                    keyPending = false;
                    if (maxLines > 1 && lineIndex + 1 < maxLines && 0 != lines[(lineIndex + 1) * 2 + 1] ) {
                        cursor += lines[(lineIndex + 1) * 2] - lines[lineIndex * 2];
                        int nextLineEnd = lines[(lineIndex + 1) * 2] + lines[(lineIndex + 1) * 2 + 1];
                        if (cursor > nextLineEnd) {
                            cursor = nextLineEnd;
                        }
                        break;
                    }
                    return 0;

                case 8:
                    keyPending = false;
                    if (null != screenListener && maxLines <= 1 && content.length() > 0) {
                        screenListener.handleCommand(0x109, id, 0);
                    }
                    return 1;

                default:
                    break;
                }
                updateLayout();
                return 1;
            }

        case 258:
        case 263:
            cursor = content.length();
            scrollOffset = 0;
            break;

        case 514:
            return 1;
            
        case 273:
        case 517:
            keyPending = false;
            if (cursor > 0) {
                lastKey = 517;
                cursor--;
                        content = (new StringBuffer()).append(content.substring(0, cursor)).append(content.substring(cursor + 1)).toString();
                if (null != screenListener) {
                    screenListener.handleCommand(0x110, id, 0);
                }
                updateLayout();
                return 1;
            }
            return 0;
        case 518:
        	handleCommand(513, 8, 0);
            return 1;
        }
        return super.handleCommand(type, code, value);
    }

    public final String getText() {
        return new String(content);
    }

    public final void onTimer(int elapsed, int timerId) {
    	Scheduler.cancel(this);
        keyPending = false;
        cursor++;
        updateLayout();
    }

    public final void setText(String text) {
        content = text;
        lineCount = GameScreen.wrapText(font, content, lines, width, maxLines, false);
        int textLen = content.length();
        if (cursor > textLen) {
        	cursor = textLen;
        }
    }

    private void insertChar(char ch, boolean advance) {
        if (cursor >= maxLength) {
        	Scheduler.cancel(this);
            keyPending = false;
            return;
        }
        if (cursor <= maxLength - 1 && cursor >= content.length()) {
            content = (new StringBuffer()).append(content.substring(0, cursor)).append(ch).toString();
            if (!fitsWithinLines()) {
                content = content.substring(0, cursor);
                Scheduler.cancel(this);
                keyPending = false;
            } else {
            	if (advance) {
                    cursor++;
                }
            }
        } else {
            content = (new StringBuffer()).append(content.substring(0, cursor)).append(ch).append(content.substring(cursor + 1)).toString();
            if (advance) {
            	cursor++;
            }
            while (!fitsWithinLines()) {
                int removeIdx = content.length() - 1;
                if (cursor >= removeIdx) {
                	cursor--;
                }
                content = content.substring(0, removeIdx);
            }
        }
        if (null != screenListener) {
            screenListener.handleCommand(0x110, id, 0);
        }
        updateLayout();
    }

    private boolean fitsWithinLines() {
        if (4 == (flags & 4)) {
            return true;
        }
        lineCount = GameScreen.wrapText(font, content, lines, width - font.charWidth(87), maxLines + 1, true);
        if (lineCount > maxLines) {
            return false;
        }
        if (lineCount == maxLines) {
            int lastLineStart = lines[(maxLines - 1) * 2];
            if (-1 != content.indexOf('\n', lastLineStart)) {
                return false;
            }
        }
        return true;
    }

    private void drawCursor(Graphics g) {
        int lineIdx = 0;
        int lineStart;
        if (4 == (flags & 4))  {
            lineStart = scrollOffset;
        } else {
            for (lineIdx = 0; lineIdx < maxLines && 0 != lines[lineIdx * 2 + 1] && lines[lineIdx * 2] <= cursor; lineIdx++) {
            }
            if (0 != lineIdx) {
                lineIdx--;
            }
            lineStart = lines[lineIdx * 2];
        }
        int lineOffset = cursor - lineStart;
        int cursorHeight = font.lineHeight;
        int textLen = content.length();
        char nextChar = cursor >= textLen ? '\0' : content.charAt(cursor);
        if ('\u0000' == nextChar || '\n' == nextChar || '\r' == nextChar) {
            nextChar = 'H';
        }
        int cursorWidth = font.charWidth(nextChar);
        int cursorX = x + 2 + font.stringWidth(content, lineStart, lineOffset);
        int cursorY = y + (height - font.lineHeight * maxLines) / 2 + lineIdx * font.lineHeight;
        lineIndex = lineIdx;
        if (cursorX + cursorWidth > x + width || 0 != cursor && cursor >= content.length() && '\r' == content.charAt(cursor - 1)) {
            cursorX = x;
            cursorY += font.lineHeight;
            lineIndex++;
        }
        if (cursorY + cursorHeight > y + height) {
            return;
        }
        g.setColor(cursorColor);
        g.setClip(x, y, width, height);
        if (keyPending) {
            g.fillRect(cursorX, cursorY, cursorWidth, cursorHeight);
            font.drawString(g, cursorX, cursorY, content.substring(lineStart + lineOffset, lineStart + lineOffset + 1), -1, 0);
        } else {
            g.fillRect(cursorX, cursorY, 1, cursorHeight);
        }
    }

    private void updateLayout() {
        if (4 == (flags & 4)) {
            if (cursor > scrollOffset) {
                int endX = font.stringWidth(content, scrollOffset, cursor + 1);
                while (endX > width) {
                    endX -= font.charWidth(content.charAt(scrollOffset));
                    scrollOffset++;
                }
            }
            while (scrollOffset > 0 && cursor < scrollOffset + 2) {
            	scrollOffset--;
            }
        }
        if (maxLines > 1) {
            lineCount = GameScreen.wrapText(font, content, lines, width - font.charWidth(87), maxLines, true);
        } else {
            int lineStart = scrollOffset;
            int accWidth = 0;
            lines[0] = scrollOffset;
            lines[1] = 0;
            lineCount = 1;
            for (int i = lineStart; accWidth <= width && i < content.length(); accWidth += font.charWidth(content.charAt(i)), i++) {
                lines[1]++;
            }
        }
        repaint();
    }
}
