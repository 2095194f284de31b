/*
 * Renders and measures text with a bitmap font whose glyphs are the parts of frame 0 of a Sprite;
 * character code c uses glyph index c minus 32. The constructor loads the sprite, and
 * computeMetrics caches per-glyph widths and offsets from it. measureWidth, measureHeight and
 * measureBounds walk text with the same newline and NUL rules that drawText uses, and drawText
 * relies on measureWidth to align lines. mapChar translates character codes into the glyph range,
 * and wrapLines and wrapText break text at spaces to fit a width. Recolored copies of the font
 * image can be prepared in pages and swapped in with selectPage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TextRenderer
{
  /**
   * Subtracted from each glyph advance when measuring and in drawText. Nothing in this class
   * assigns it, so it starts at 0.
   */
  public byte letterSpacing;
  public Sprite font;
  public byte[] advances;
  public byte[] ascents;
  public byte[] descents;
  public byte[] leftBearings;
  public int maxHeight;
  public int lineHeight;
  public int alignOffset;
  /**
   * Slot 0 holds the loaded font image and slot 1 a recolored copy, so buildPage and selectPage
   * accept only indexes 0 and 1.
   */
  public Image[] pages = new Image[2];
  public final int lineLimit;
  public final int tabWidth;
  private static int defaultSize = 43;
  /**
   * Static result array of measureBounds, shared by all instances and overwritten on every call.
   */
  private static int[] metrics = new int[4];

  public TextRenderer(MIDlet owner, String imgFile, int imageIndex, int dataIndex)
  {
    lineLimit = 10;
    tabWidth = 7;

    font = new Sprite();
    this.font.loadImage(owner, imgFile, imageIndex);
    // The image and the part data must both be loaded before computeMetrics, which reads them.
    this.font.load(owner, imgFile, dataIndex);

    this.computeMetrics();
  }

  public void computeMetrics()
  {
    this.pages[0] = font.image;

    int refPartIndex = font.getPartId(0, 45);
    // Glyph 45 is character code 77. Its height plus its vertical offset, minus one, is its bottom
    // row, which drawText subtracts from y for BOTTOM anchoring.
    alignOffset = (font.getRegionHeight(refPartIndex) + font.getPartY(0, 45)) - 1;

    // The tables hold one entry per part of frame 0, so any character code at or above 32 plus
    // that count indexes past their end.
    int nGlyphs = font.getPartCount(0);
    this.advances = new byte[nGlyphs];
    this.ascents = new byte[nGlyphs];
    this.descents = new byte[nGlyphs];
    this.leftBearings = new byte[nGlyphs];

    int maxAscentIndex = 0;
    byte maxAscent = 0;
    int accumulatedAdvance = 0;
    int pIndex = 0;

    for (int idx = 0; idx < nGlyphs; idx++)
    {
      pIndex = font.getPartId(0, idx);
      int pX = font.getPartX(0, idx);
      this.leftBearings[idx] = (byte)pX;
      // The advance is the part's x offset plus its width, which is the glyph's right edge. The
      // values are stored as bytes.
      this.advances[idx] = (byte)(pX + font.getRegionWidth(pIndex));
      byte pAscent = (byte)font.getRegionHeight(pIndex);
      this.ascents[idx] = pAscent;
      byte pDescent = (byte)font.getPartY(0, idx);
      this.descents[idx] = pDescent;

      // The extent is height plus vertical offset. maxHeight keeps the largest extent and
      // lineHeight the integer mean over all glyphs; for extents 10, 12 and 14 they are 14 and 12.
      // A frame with no parts would divide by zero.
      byte extent = (byte)(pAscent + pDescent);
      if (extent > maxAscent)
      {
        maxAscent = extent;
        maxAscentIndex = idx;
      }

      accumulatedAdvance += extent;
    }

    this.maxHeight = maxAscent;
    this.lineHeight = accumulatedAdvance / nGlyphs; 
  }

  public void buildPage(int index, int[][] paletteSrc)
  {
    // Page 0 is never replaced; other pages are recolored from it, so computeMetrics must have set
    // page 0 first.
    if (index > 0)
    {
      this.pages[index] = Sprite.recolor(this.pages[0], paletteSrc, true);
    }
  }

  public void selectPage(int index)
  {
    // The swap holds for all later drawing until another page is selected.
    this.font.image = this.pages[index];
  }

  public int getLineHeight()
  {
    return this.lineHeight; 
  }

  /**
   * Codes 32 to 90 pass through, and the listed codes move to specific glyphs. Codes 192 and up
   * move down by 96, so 192 becomes 96 and 233 becomes 137. Anything else, including lowercase
   * letters, is returned unchanged.
   */
  public static int mapChar(int x)
  { 
    if( x<=90 && x>=32 )
      return x;

    switch(x)
    {
      case 1: return 162;
      case 2: return 163;
      case 3: return 164;
      case 4: return 165;
      case 91: return 166;
      case 93: return 167;
      case 161: return 160;
      case 169: return 91;
      case 191: return 161;
    } 
    if (x>=192)
      return 64+(x-192)+32;
    return x; 
  }

  /**
   * Converts the range from s up to e in place and returns the same array.
   */
  public static char[] mapChars(char[] x, int s, int e)
  {
    for(int i=s; i<e; i++)
    {
      x[i] = (char)mapChar(x[i]);
    }
    return x;
  }

  /**
   * Sums advance minus letterSpacing along each line and returns the widest line. A newline closes
   * a line and NUL stops the scan. With advances of 6, A, newline, C measures 12.
   */
  public int measureWidth(char[] string, int s, int e) 
  {
    int width = 0;
    int temp = 0;
    int idx = 0;

    for (idx = s; idx < e; idx++)
    {
      if (string[idx] == (char)0)
      {
        // String terminator reached -- break out.
        break;
      }

      int charIndex = (int)string[idx] - 32;
      if (string[idx] == (char)10)
      {
        if (temp > width)
        {
          width = temp;
        }

        temp = 0;
      }
      else
      {
        temp += ((int)this.advances[charIndex] - (int)this.letterSpacing);
      }
    }

    if (temp > width)
    {
      width = temp;
    }

    return width; 
  }
    

  /**
   * Each newline adds lineHeight minus 2, or half that right after another newline. The final line
   * adds the larger of that step and the tallest ascents entry after it. With lineHeight 12 and
   * glyph heights of 9, A, newline, B measures 10 plus 10, giving 20.
   */
  public int measureHeight(char[] string, int start, int end)
  {
    int height = 0;
    int maxGlyphHeight = 0;
    
    char c;
    for(int i=start; i<end; i++)
    {
      if ((c=string[i])==(char)0)
      {
        /* String terminator reached -- break out. */
        break;
      }

      int pIndex = (int)c - 32; // 32 is ASCII offset.
      if (string[i] == (char)10)
      { 
        /* Reached end of line. Use half-leading 
         * if two consecutive newlines are found.
         */
        if ((i>0) && (string[i-1]==(char)10))
          maxGlyphHeight = (lineHeight-2)>>1;
        else
          maxGlyphHeight = lineHeight-2;

        height += maxGlyphHeight;
      }
      else
      {
        if (maxGlyphHeight < (int)ascents[pIndex])
          maxGlyphHeight = (int)ascents[pIndex];
      }
    }
  
    /* Add max glyph height, since last line
     * was not terminated by a newline.
     */
    height += maxGlyphHeight; 
    return height; 
  }

  public int[] measureBounds(char[] string, int start, int end)
  {
    int width = 0;
    int temp = 0;
    int descg = 0;
    int idx = 0;

    int maxAscent = 0;

    int maxDescent = this.maxHeight-1;
    int maxHeight = 0;

    // Runs over the whole array regardless of start and end and changes the caller's characters in
    // place, so codes from 0xE0 up lose 128.
    for(int i = 0; i < string.length; i++)
    {
      if((int) string[i] >= 0xe0)
      {
        // Fold high characters down into the glyph range.
        string[i] -= 128;
      }
    }

    for (idx = start; idx < end; idx++)
    {
      if (string[idx] == (char)0)
      {
        // String terminator reached -- break out.
        break;
      }

      int charIndex = (int)string[idx] - 32;
      if (string[idx] == (char)10)
      {
        if (temp > width)
        {
          width = temp;
        }

        temp = 0;
        maxHeight += maxAscent;
      }
      else
      {
        // maxDescent tracks the smallest descents entry, starting from maxHeight minus 1, and
        // maxAscent tracks the largest height plus offset. maxAscent is never reset, so each
        // newline adds the tallest extent seen so far.
        if (descents[charIndex] < maxDescent)
          maxDescent = descents[charIndex];
        descg = ascents[charIndex] + descents[charIndex];
        if (maxAscent < descg)
          maxAscent = descg;
        temp += ((int)this.advances[charIndex] - (int)this.letterSpacing);
      }
    }

    if (temp > width)
    {
      width = temp;
    }

    int height = maxHeight + maxAscent;

    // The entries are width, smallest offset, largest extent and total height.
    metrics[0] = width;
    metrics[1] = maxDescent;
    metrics[2] = maxAscent; 
    metrics[3] = height;

    return metrics;
  }


  public int getMaxHeight()
  {
    return this.maxHeight; 
  }

  public void drawString(Graphics g, String s, int x, int y, int flags)
  {
    this.drawText(g, s.toCharArray(), 0, s.length(), x, y, flags);
  }
  
  public void drawChars(Graphics g, char[] buffer, int xOffset, int yOffset, int flags)
  {
    this.drawText(g, buffer, 0, buffer.length, xOffset, yOffset, flags);
  }
  
  public void drawText(Graphics g, char[] chars, int start, int end,
      int xOffset, int yOffset, int flags)
  {
    // The clip rectangle is read once and used to skip glyphs and to stop early.
    int clY = g.getClipY();
    int clH = g.getClipHeight();
    int clX = g.getClipX();
    int clW = g.getClipWidth();

    int lineY = 0;
    int lineX = 0;	
    int temp = 0;
    int x = xOffset;

    // Bottom-anchored text.
    if ((flags&Graphics.BOTTOM)==Graphics.BOTTOM)
      yOffset -= alignOffset;

    // Center or right-align the first line.
    if ((flags&Graphics.HCENTER)==Graphics.HCENTER
        || (flags&Graphics.RIGHT)==Graphics.RIGHT)
    {
      int stringWidth = 0;
      // Scans to the first newline; a NUL leaves endOfLine at the array end, and measureWidth then
      // stops at the NUL itself. For HCENTER, a width of 40 moves the start 20 pixels left.
      int endOfLine = chars.length; 
      for(int i=start; i<chars.length; i++)
      { 
        if (chars[i]==(char)10)
        {
          /* Found newline, break out */
          endOfLine = i;
          break;
        }
        else if (chars[i]==(char)0)
        {
          /* Found string terminator, break out */
          break;
        }
      }

      stringWidth = this.measureWidth(chars,start,endOfLine);

      // Compute x start position.
      if ((flags&Graphics.HCENTER)==Graphics.HCENTER)
        xOffset -= (stringWidth>>1);
      else if ((flags&Graphics.RIGHT)==Graphics.RIGHT)
        xOffset -= stringWidth;
    }

    for(int i=start; i<end; i++)
    {
      char c = chars[i];
      if (c == (char)0)
      { 
        /* String terminator reached. */
        return;
      }
      int pIndex = (int)c - 32; // 32 is ascii offset.

      // drawY is the top of the current line. Once it reaches the clip bottom, no later line can
      // be visible.
      int drawY = yOffset + lineY;

      if ((drawY) >= (clY + clH))
      {
        /* Cut-off is beyond the visible area, break out of
         * the text rendering.
         */
        return;
      }
      else if (c == (char)10)
      {
        /* Newline found. Use half-leading if two newlines
         * in a row are found.
         */
        if ((i>0) && (chars[i-1]==(char)10))
          lineY += (lineHeight-2)>>1;
        else
          lineY += lineHeight-2;

        // Each line restarts from the caller's x before it is realigned.
        lineX = 0;
        xOffset = x;

        // Without LEFT, each following line is measured from just after this newline and shifted
        // the same way as the first line.
        if ((flags&Graphics.LEFT)!=Graphics.LEFT)
        {
          int lineWidth=0;
          int endOfLine = chars.length;
          for(int j=i+1; j<chars.length; j++)
          { 
            if (chars[j]==(char)10)
            {
              /* Found newline, break out */
              endOfLine = j;
              break;
            }
            else if (chars[j]==(char)0)
            {
              /* Reached string terminator, break out */
              break;
            }
          }
          lineWidth = this.measureWidth(chars,i+1,endOfLine);

          if ((flags&Graphics.HCENTER)==Graphics.HCENTER)
            xOffset -= (lineWidth>>1);
          else if ((flags&Graphics.RIGHT)==Graphics.RIGHT)
            xOffset -= lineWidth;
        }
      }
      else
      {
        /* Draw the current glyph, if not outside bounds. */
        if ((drawY+lineHeight >= clY) && (drawY <= clY+clH)) 
        {
          /* Spaces are not drawn, only advanced over. */
          if (c != (char)32)
          {
            // Part offsets place the glyph inside its cell. Glyphs whose x falls outside the clip
            // are skipped but still advance.
            int glyphX = xOffset + lineX +(int)font.getPartX(0, pIndex);
            if ((glyphX >= clX) && (glyphX <= clX+clW))
            {
              font.drawRegion(g, font.getPartId(0, pIndex), glyphX, lineY+yOffset+(int)font.getPartY(0, pIndex), Graphics.LEFT|Graphics.TOP, 0);
            }
          }

          // The advance here is the region width minus letterSpacing, and it only happens for
          // lines inside the vertical clip range.
          lineX += (int)font.getRegionWidth(font.getPartId(0, pIndex))- letterSpacing;
        }
      }
    }
  }

  /**
   * Variant with no alignment, vertical clipping or letterSpacing. It reads the cached
   * leftBearings, descents and advances tables, steps by the full lineHeight per newline and stops
   * at the first NUL.
   */
  public void drawTextFast(Graphics g, char[] chars, int xOffset, int yOffset)
  {
    int clX = g.getClipX();
    int clW = g.getClipWidth();
    int lineX = 0;
    int pIndex = 0;

    for (char c : chars)
    {
      if (c == 0) return; // Strterm

      pIndex = (int)c - 32;

      if (c == (char)10)
      {
        yOffset += lineHeight;
        lineX = 0;
      }
      else
      {
        if (c != (char)32)
        {
          int glyphX = xOffset + lineX + (int)leftBearings[pIndex];
          if ((glyphX + (int)leftBearings[pIndex] >= clX) && (glyphX <= clX + clW))
          {
            font.drawRegion(g, font.getPartId(0, pIndex), 
                glyphX, yOffset+(int)descents[pIndex], 
                Graphics.LEFT|Graphics.TOP, 0);
          }
        }

        lineX += advances[pIndex];
      }
    }
  }
          
          
  public char[][] wrapLines(String text, int width)
  {
    int lastGoodBreakStartPos = 0;
    int lastGoodBreakPos = -1;

    // lines is sized by the character count, which bounds the number of lines.
    char[] chars = text.toCharArray();
    String[] lines = new String[chars.length];
    int lineCount = 0;
    
    int i = 0;
    for(; i < chars.length; i++)
    {
      // Breaks are considered only at spaces. When the text from the current line start to this
      // space is wider than width, the line ends at the previous accepted space, and the next line
      // starts after any run of spaces.
      if(text.charAt(i) == ' ')
      {
        if(this.measureWidth(chars, lastGoodBreakStartPos, i) > width)
        {
          if (lastGoodBreakPos > lastGoodBreakStartPos)
          {
            lines[lineCount++] = text.substring(lastGoodBreakStartPos, lastGoodBreakPos);
            lastGoodBreakStartPos = lastGoodBreakPos + 1;
            while((lastGoodBreakStartPos < text.length()) && (text.charAt(lastGoodBreakStartPos) == ' '))
            {
              lastGoodBreakStartPos++;
            }
            i = lastGoodBreakStartPos;
          }
          else
          {
            // a first word wider than the line keeps the line to itself
            lastGoodBreakPos = i;
          }
        }
        else
        {
          lastGoodBreakPos = i;
        }

      }
    }

    // The tail after the last space is measured the same way, so an overflowing last word moves to
    // its own line. Example with advances of 6 and width 30: aa bb cc gives the lines aa bb and
    // cc.
    if(this.measureWidth(chars, lastGoodBreakStartPos, i) > width)
    {
      if (lastGoodBreakPos > lastGoodBreakStartPos)
      {
        lines[lineCount++] = text.substring(lastGoodBreakStartPos, lastGoodBreakPos);
        lastGoodBreakStartPos = lastGoodBreakPos + 1;
        while((lastGoodBreakStartPos < text.length()) && (text.charAt(lastGoodBreakStartPos) == ' '))
        {
          lastGoodBreakStartPos++;
        }
      }
    }

    // Whatever remains after the last break becomes the final line; empty text yields no lines.
    if (i > lastGoodBreakStartPos)
    {
      lines[lineCount++] = text.substring(lastGoodBreakStartPos, i);
    }

    char returnLines[][] = new char[lineCount][];

    for (int k = 0; k < lineCount; k++)
    {
      returnLines[k] = lines[k].toCharArray();
    }

    return returnLines;
  }

  // Replaces the last break before an overflowing word with a newline, in place.
  public void wrapText(char[] chars, int wrapWidth)
  {
    char c = (char)0;
    int lastGoodBreakPos = -1;
    int nChars = chars.length;
    int i = 0;

    // Each outer pass starts a line at i, and the inner loop consumes characters. At each space or
    // newline it measures from the line start up to and including that character. If the width
    // reaches wrapWidth, the last recorded break becomes a newline and the next pass starts after
    // it; otherwise the current position is recorded as the break. A wrapWidth of 0 or less never
    // wraps, and a NUL ends the method.
    while (i < nChars)
    {
      int lastGoodBreakStartPos = i;
      for(int j = i; j < nChars; j++)
      {
        c = chars[i++];
        if(c == (char)0)
        {
          return;
        }
        else if(c != ' ' && c != '\n')
        {
          if(c == '\n')
          {
            break;
          }
          if(j >= nChars)
          {
            if(this.measureWidth(chars, lastGoodBreakStartPos, j) >= wrapWidth && wrapWidth > 0)
            {
              chars[lastGoodBreakPos] = (char)10;
              i = j + 1;
            }
            break;
          }
          // A NUL next ends this pass; the following pass reads it and returns.
          if(chars.length > i && chars[i] == (char)0)
          {
            break;
          }
        }
        else
        {
          if(this.measureWidth(chars, lastGoodBreakStartPos, i) >= wrapWidth && wrapWidth > 0)
          {
            // a first word wider than the line breaks after itself
            if (lastGoodBreakPos < lastGoodBreakStartPos)
              lastGoodBreakPos = i - 1;
            // Example with advances of 6 and wrapWidth 30: aa bb cc measures 36 at the second
            // space, so the first space becomes a newline, giving aa, newline, bb cc.
            i = lastGoodBreakPos;
            chars[i++] = (char)10;
            break;
          }
          lastGoodBreakPos = i - 1;
        }
      }
    }
  }
}
