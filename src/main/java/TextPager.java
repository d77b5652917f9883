/*
 * Wraps text to a pixel width, splits the lines into pages of a fixed line count, and draws the
 * current page with an outline and an optional per-character wave. Both constructors set the
 * layout, wrap the text and count pages. setStyle sets alignment and colours, draw paints the
 * page, and handleKey turns pages and reports when the reader moves past the last page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
    /**
     * Until setStyle runs, shadowColor is 0 (a black outline is drawn) and shadowOffset is 0 (no
     * wave).
     */
    public TextPager(String text, int w, int h, int lines, Font font)
    {
        super();
        this.textColor = 0xffffff;
        setLayout(w, h, lines, font);
        this.lines = wrap(text, w, this.font);
        updatePages();
    }

    /**
     * Empty strings are kept as blank lines because wrap would return no lines for them.
     */
    public TextPager(String[] texts, int w, int h, int lines, Font font)
    {
        super();
        this.textColor = 0xffffff;
        setLayout(w, h, lines, font);
        Vector list = new Vector();
        for (int i = 0; i < texts.length; i++)
        {
            if(texts[i].length() != 0)
            {
                String[] wrapLines = null;
                wrapLines = wrap(texts[i], w, this.font);
                for(int j = 0; j < wrapLines.length; j++)
                    list.addElement(wrapLines[j]);
            } else {
                list.addElement(texts[i]);
            }
        }
        this.lines = new String[list.size()];
        list.copyInto(this.lines);
        updatePages();
    }

    public final void draw(Graphics g, int x, int y)
    {
        this.drawX = x;
        this.drawY = y;
        // Alignment 3 ignores the given x and recentres the block on a 128-pixel-wide screen.
        if(this.alignment == 3)
            centerText();
        this.frameTick++;
        if(this.lines == null)
            return;
        g.setFont(font);
        for(int i = 0; i < this.linesPerPage; i++)
        {
            int index;
            if((index = this.linesPerPage * this.currentPage + i) >= this.lines.length)
                continue;
            int textX;
            switch(this.alignment)
            {
            // Alignment 1 aligns right within width, 3 centres within it, and any other value
            // aligns left.
            case 1:
                textX = this.drawX + this.width - this.font.stringWidth(this.lines[index]);
                break;
            case 2:
            default:
                textX = this.drawX;
                break;
            case 3:
                textX = this.drawX + ((this.width - this.font.stringWidth(this.lines[index])) >> 1);
                break;
            }
            drawWave(g, this.lines[index], textX, this.drawY + this.lineHeight * i, this.textColor, this.shadowColor, this.shadowOffset);
        }
    }
    
    /**
     * With a non-zero offset, each character is drawn at its measured position, shifted by
     * -offset, 0, +offset, 0 in turn; with offset 2, characters 0 to 4 sit at y-2, y, y+2, y, y-2.
     */
    private static void drawWave(Graphics g, String text, int x, int y, int color, int shadowColor, int offset)
    {
        if(offset == 0)
        {
            drawOutlined(g, text, x, y, color, shadowColor);
            return;
        }
        int s = 0;
        int offsets[] = 
        {
            -offset, 0, offset, 0
        };
        int textX;

        for  (int i = 0; i < text.length(); i++)
        {
            textX = g.getFont().substringWidth(text, 0, i);
            drawOutlined(g, text.substring(i, i + 1), x + textX, y + offsets[i + s & 3], color, shadowColor);
        }
    }
    
    private static void drawOutlined(Graphics g, String text, int x, int y, int color, int shadowColor)
    {
        // A non-negative shadowColor paints the eight one-pixel neighbours first, outlining the
        // text; anchor 0 means top-left.
        if(shadowColor >= 0)
        {
            g.setColor(shadowColor);
            g.drawString(text, x - 1, y - 1, 0);
            g.drawString(text, x, y - 1, 0);
            g.drawString(text, x + 1, y - 1, 0);
            g.drawString(text, x - 1, y, 0);
            g.drawString(text, x + 1, y, 0);
            g.drawString(text, x - 1, y + 1, 0);
            g.drawString(text, x, y + 1, 0);
            g.drawString(text, x + 1, y + 1, 0);
        }
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }
    
    /**
     * Greedy wrap: the width is measured from the line start through each character, and a cut is
     * made once it reaches w. The cut goes after a space at that point, otherwise after the line's
     * last space, otherwise before the current character with "-" added. A space-free "ABCDEFG"
     * whose first four letters reach w yields "ABC-" and continues from "D".
     */
    private static String[] wrap(String text, int w, Font font)
    {
        int len = text.length();
        int keep_start = 0;
        int last_space = 0;
        int keep_end = 0;
        Vector lines = new Vector();
        for  (int i = 0; i < len; i++)
        {
            boolean wrapped = false;
            boolean cropped = false;
            char c = text.charAt(i);
            if(i == len - 1 && font.substringWidth(text, keep_start, len - keep_start) < w)
            {
                wrapped = true;
                keep_end = i + 1;
            } else
            {
                if(c == ' ')
                    last_space = i;
                int width;
                if((width = font.substringWidth(text, keep_start, i - keep_start + 1)) >= w)
                {
                    wrapped = true;
                    if(c == ' ')
                    {
                        keep_end = i + 1;
                    } else
                    {
                        // A space exactly at the line start counts as no space.
                        if(last_space <= keep_start)
                        {
                            keep_end = i;
                            cropped = true;
                        } else
                        {
                            keep_end = last_space + 1;
                        }
                    }
                }
            }
            if(wrapped)
            {
                String s = text.substring(keep_start, keep_end);
                if(cropped)
                    s = s + "-";
                lines.addElement(s);
                keep_start = keep_end;
            }
        }
        if(keep_start < len)
            lines.addElement(text.substring(keep_start));

        String lineArray[] = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    private void setLayout(int w, int h, int lines, Font font)
    {
        this.width = w;
        this.lineHeight = h;
        this.linesPerPage = lines;
        this.font = font;
    }

    /**
     * Rounds up: 7 lines at 3 per page give 3 pages; linesPerPage must be non-zero.
     */
    private void updatePages()
    {
        this.pageCount = this.lines.length / this.linesPerPage;
        if(this.lines.length % this.linesPerPage != 0)
            this.pageCount++;
        this.currentPage = 0;
    }

    /**
     * Returns true on a request to go past the last page. Style 0 advances on FIRE or key codes -7
     * and -11, and style 2 also accepts -6. Style 1 uses DOWN and UP, with UP stopping at page 0.
     */
    public final boolean handleKey(int keyCode, int action, byte style)
    {
        if(style == 0)
        {
            if(action == Canvas.FIRE || keyCode == -7 || keyCode == -11)
            {
                if(this.currentPage >= this.pageCount - 1)
                    return true;
                this.currentPage++;
            }
        } else
        if(style == 1)
        {
            switch(action)
            {
            case Canvas.DOWN:
                if(this.currentPage < this.pageCount - 1)
                    this.currentPage++;
                else
                    return true;
                break;

            case Canvas.UP:
                if(this.currentPage > 0)
                    this.currentPage--;
                break;
            }
        } else
        if(style == 2)
            if(action == Canvas.FIRE || keyCode == -7 || keyCode == -6 || keyCode == -11)
            {
                if(this.currentPage >= this.pageCount - 1)
                    return true;
                this.currentPage++;
            }
        return false;
    }

    private void centerText()
    {
        this.drawX = 128 - this.width >> 1;
    }

    /**
     * A negative shadowColor turns off the outline; a non-zero shadowOffset turns on the wave.
     */
    public final void setStyle(byte alignment, int textColor, int shadowColor, int shadowOffset)
    {
        this.alignment = alignment;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.shadowOffset = shadowOffset;
    }

    int frameTick;
    String lines[];
    Font font;
    int width;
    int lineHeight;
    int linesPerPage;
    int pageCount;
    int currentPage;
    byte alignment;
    int textColor;
    int shadowColor;
    int shadowOffset;
    int drawX;
    int drawY;
}
