import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
   Font font;
   private int color;
   private Sprite glyphSheet;
   int height;
   private int yOffset;
   private int spacing;
   private int charCount;
   private int[] chars;
   private int[] charIndex;
   private short[] glyphSrcX;
   private short[] glyphSrcY;
   private byte[] glyphWidth;
   private byte[] glyphHeight;
   private byte[] glyphOffsetX;
   private byte[] glyphOffsetY;
   private byte[] glyphAdvance;
   private byte[] blankData;
   private byte[] blankAdvance;

   public BitmapFont(Font font, int color, int unused) {
      this.font = font;
      this.color = color;
      this.yOffset = 0;
      this.height = font.getHeight();
      font.getBaselinePosition();
   }

   public BitmapFont(int imageId, int dataId) {
      try {
         this.glyphSheet = Images.loadSprite(imageId);
         DataInputStream stream;
         (stream = new DataInputStream(ResourceCache.openStream(dataId))).readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         this.height = stream.readUnsignedByte();
         this.spacing = stream.readByte();
         stream.readByte();
         int glyphCount = stream.readUnsignedShort();
         int blankCount = stream.readUnsignedShort();
         this.charCount = glyphCount + blankCount;
         this.chars = new int[this.charCount];
         this.charIndex = new int[this.charCount];
         char[] glyphChars = new char[glyphCount];
         this.glyphSrcX = new short[glyphCount];
         this.glyphSrcY = new short[glyphCount];
         this.glyphWidth = new byte[glyphCount];
         this.glyphHeight = new byte[glyphCount];
         this.glyphOffsetX = new byte[glyphCount];
         this.glyphOffsetY = new byte[glyphCount];
         this.glyphAdvance = new byte[glyphCount];
         char[] blankChars = new char[blankCount];
         this.blankData = new byte[blankCount];
         this.blankAdvance = new byte[blankCount];

         for(int i = 0; i < glyphCount; ++i) {
            glyphChars[i] = stream.readChar();
            this.glyphSrcX[i] = stream.readShort();
            this.glyphSrcY[i] = stream.readShort();
            this.glyphWidth[i] = stream.readByte();
            this.glyphHeight[i] = stream.readByte();
            this.glyphOffsetX[i] = stream.readByte();
            this.glyphOffsetY[i] = stream.readByte();
            this.glyphAdvance[i] = stream.readByte();
            stream.readByte();
         }

         for(int i = 0; i < blankCount; ++i) {
            blankChars[i] = stream.readChar();
            this.blankData[i] = stream.readByte();
            this.blankAdvance[i] = stream.readByte();
         }

         // merge both sorted lists; positive indices are glyphs, negative ones blanks
         int merged = 0;
         int glyph = 0;
         int blank = 0;

         while(merged < this.charCount) {
            if (blank != blankCount && (glyph >= glyphCount || glyphChars[glyph] >= blankChars[blank])) {
               this.charIndex[merged] = -blank - 1;
               this.chars[merged++] = blankChars[blank++];
            } else {
               this.charIndex[merged] = glyph + 1;
               this.chars[merged++] = glyphChars[glyph++];
            }
         }
      } catch (Exception e) {
      }

   }

   private int findChar(char c) {
      int position;
      if ((position = RandomUtils.binarySearchMasked(this.chars, c, -1, this.charCount - 1)) >= 0) {
         return this.charIndex[position];
      }

      return 0;
   }

   public final int charWidth(char c) {
      if (this.font != null) {
         return this.font.charWidth(c);
      }

      if (c == '\u0001') {
         return 0;
      }

      if (c == '\u0002') {
         return 1;
      }

      int width = 0;
      int index;
      if ((index = this.findChar(c)) > 0) {
         width = this.glyphAdvance[index - 1] + this.spacing;
      } else if (index < 0) {
         width = this.blankAdvance[-1 - index];
      }

      return width;
   }

   private int charsWidth(char[] cs, int offset, int length) {
      int width = 0;
      int end = offset + length;

      for(int i = offset; i < end; ++i) {
         width += this.charWidth(cs[i]);
      }

      return width;
   }

   public final int measureText(char[] cs) {
      return this.charsWidth(cs, 0, cs.length);
   }

   public final void drawString(Graphics graphics, String s, int x, int y, int anchor) {
      this.drawText(graphics, s.toCharArray(), x, y, 17);
   }

   public final void drawText(Graphics graphics, char[] cs, int x, int y, int anchor) {
      this.drawTextClipped(graphics, cs, 0, cs.length, x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), anchor);
   }

   public final void drawTextClipped(Graphics graphics, char[] cs, int offset, int length, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
      int drawY = y + this.yOffset;
      if (this.font != null) {
         graphics.setFont(this.font);
         graphics.setColor(this.color);
         graphics.drawChars(cs, offset, length, x, drawY, anchor);
         return;
      }

      if ((anchor & 1) != 0) {
         x -= this.charsWidth(cs, offset, length) / 2;
      }

      if ((anchor & 8) != 0) {
         x -= this.charsWidth(cs, offset, length);
      }

      if ((anchor & 32) != 0) {
         drawY -= this.height;
      }

      int end = offset + length;

      for(int i = offset; i < end; ++i) {
         if (cs[i] != '\u0001') {
            if (cs[i] == '\u0002') {
               ++x;
            } else {
               int index;
               if ((index = this.findChar(cs[i])) > 0) {
                  --index;
                  byte width = this.glyphWidth[index];
                  byte height = this.glyphHeight[index];
                  byte dx = this.glyphOffsetX[index];
                  byte dy = this.glyphOffsetY[index];
                  byte advance = this.glyphAdvance[index];
                  int glyphX = x + dx;
                  int glyphY = drawY + dy;
                  int left = Math.max(glyphX, clipX);
                  int top = Math.max(glyphY, clipY);
                  int visibleWidth = (clipWidth < 0 ? glyphX + width : Math.min(glyphX + width, clipX + clipWidth)) - left;
                  int visibleHeight = (clipHeight < 0 ? glyphY + height : Math.min(glyphY + height, clipY + clipHeight)) - top;
                  if (visibleWidth > 0 && visibleHeight > 0) {
                     graphics.setClip(left, top, visibleWidth, visibleHeight);
                     this.glyphSheet.draw(graphics, x + dx - this.glyphSrcX[index], drawY + dy - this.glyphSrcY[index], 20);
                  }

                  x += advance + this.spacing;
               } else if (index < 0) {
                  x += this.blankAdvance[-1 - index];
               }
            }
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // returns the text, then the start, length and width of each wrapped line
   public final char[][] wrapText(String s, int maxWidth) {
      int pos = 0;
      int lineWidth = 0;
      int lineStart = 0;
      int breakPos = 0;
      int length = s.length();
      StringBuffer starts = new StringBuffer(200);
      StringBuffer lengths = new StringBuffer(200);
      StringBuffer widths = new StringBuffer(200);
      char[] cs = s.toCharArray();

      while(pos < length) {
         char c;
         switch(c = cs[pos]) {
         case '\n':
            starts.append((char)lineStart);
            lengths.append((char)(pos - lineStart));
            widths.append((char)lineWidth);
            lineWidth = 0;
            ++pos;
            breakPos = pos;
            lineStart = pos;
            continue;
         case '\u000b':
         case '\f':
            if (lineWidth == 0) {
               ++pos;
               continue;
            }
         case ' ':
            breakPos = pos;
            break;
         default:
            break;
         }

         int previousWidth = lineWidth;
         if ((lineWidth += this.charWidth(c)) >= maxWidth) {
            starts.append((char)lineStart);
            widths.append((char)previousWidth);
            if (lineStart == breakPos) {
               lengths.append((char)(pos - lineStart));
               breakPos = pos;
               lineWidth = this.charWidth(c);
            } else {
               lengths.append((char)(breakPos - lineStart));
               if (cs[breakPos] == ' ') {
                  ++breakPos;
               }

               lineWidth = this.charsWidth(cs, breakPos, pos + 1 - breakPos);
            }

            lineStart = breakPos;
         }

         ++pos;
      }

      if (length - lineStart > 0) {
         starts.append((char)lineStart);
         lengths.append((char)(length - lineStart));
         widths.append((char)this.charsWidth(cs, lineStart, length - lineStart));
      }

      return new char[][]{cs, starts.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray()};
   }

   public static String unescape(String s) {
      StringBuffer buffer = new StringBuffer(s.length());

      for(int i = 0; i < s.length(); ++i) {
         if (s.charAt(i) == '\\') {
            ++i;
            switch(s.charAt(i)) {
            case '.':
               buffer.append('\u0002');
               break;
            case '0':
               buffer.append('\u0001');
               break;
            case '\\':
               buffer.append('\\');
               break;
            case 'c':
               buffer.append('\u000b');
               break;
            case 'n':
               buffer.append('\n');
               break;
            case 'r':
               buffer.append('\f');
               break;
            case 't':
               buffer.append('\t');
               break;
            default:
               break;
            }
         } else {
            buffer.append(s.charAt(i));
         }
      }

      return buffer.toString();
   }
}
