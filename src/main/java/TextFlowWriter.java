/*
 * Lays out text stored as compact byte codes into fixed-width rows, then draws and scrolls those
 * rows on the canvas, optionally letting the user pick one of several selectable segments. Every
 * write method (raw codes, characters via charToCode, integers, timestamps, image strips,
 * bit-decoded pages) ends in appendByte, which measures widths through codeTables and wraps at the
 * last break code. Each finished row is recorded in wordStarts, with a kind in wordKinds that
 * drawToken uses to align it, and recordSegment adds checkbox codes and remembers each segment's
 * row and value. Callers reset, write, then call runSelectionLoop. The static strings load before
 * the tables because the tables' resource path is strings[0].
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class TextFlowWriter {
   /**
    * Declared before tables on purpose, since static initialisers run in order and loadTables
    * reads strings[0].
    */
   public static final String[] strings = loadStrings();
   public static final byte[][] tables = loadTables();
   /**
    * Used only by recordStreamPosition, which subtracts the bytes still available in a stream from
    * it.
    */
   public int streamBase;
   public byte[] buffer;
   public short bufferLength;
   /**
    * Holds the end offset in buffer of each finished row, which is also the start of the next row.
    * Row r spans wordStarts[r-1] to wordStarts[r]. There is room for 1000 rows.
    */
   public final short[] wordStarts = new short[1000];
   /**
    * Holds the drawing kind of the row that ends at the matching wordStarts entry, as interpreted
    * by drawToken.
    */
   public final byte[] wordKinds = new byte[1000];
   public int wordCount;
   /**
    * segmentStarts holds the row index at which each segment's checkbox was written. segmentValues
    * holds what runSelectionLoop returns when that segment is confirmed. There is room for 100
    * segments.
    */
   public final short[] segmentStarts = new short[100];
   public final short[] segmentValues = new short[100];
   public int segmentCount;
   /**
    * Decides the kind given to rows ended by wrapping at a break: 1 (justified) when true, 0
    * (left) when false.
    */
   public boolean hyphenEnabled;
   /**
    * lineStart is the buffer offset where the row being filled begins, and lineWidth is the summed
    * width of the codes from there to bufferLength.
    */
   public int lineStart;
   public int lineWidth;
   /**
    * Bit cursor into chunkBuffers[0]: a byte index, plus a bit index running from 7 down to 0 so
    * bits are read most significant first.
    */
   public int bitBytePos;
   public int bitPos;
   public DSAMidlet codeTables;
   public DSACanvas cv;
   public static Date scratchDate = new Date();
   public static Calendar calendar = Calendar.getInstance();

   /**
    * The resource's first line gives the count, and each following line becomes one entry. Any
    * IOException yields null.
    */
   public static String[] loadStrings() {
      try {
         InputStream in = (new Object()).getClass().getResourceAsStream("/strings.txt");
         int count = Integer.parseInt(readLine(in));
         System.gc();
         String[] lines = new String[count];

         for(int i = 0; i < count; ++i) {
            lines[i] = readLine(in);
         }

         in.close();
         System.gc();
         return lines;
      } catch (IOException e) {
         return null;
      }
   }



   public static byte[][] loadTables() {
      try {
         // strings[0] names the resource, and the first byte read from it is passed to readBlobs
         // along with the stream.
         DataInputStream in = new DataInputStream((new Object()).getClass().getResourceAsStream(strings[0]));
         byte[][] blobs = DSAMidlet.readBlobs(in.read(), in);
         in.close();
         System.gc();
         return blobs;
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Reads bytes up to a line feed or end of stream. Each byte becomes one char with no charset
    * decoding, and a carriage return would stay in the result.
    */
   public static String readLine(InputStream in) throws IOException {
      StringBuffer line = new StringBuffer();

      int read;
      while((read = in.read()) != -1 && read != 10) {
         line.append((char)read);
      }

      System.gc();
      String text = line.toString();
      System.gc();
      return text;
   }

   /**
    * capacity is only the starting buffer size, because appendByte grows the buffer when it fills.
    */
   TextFlowWriter(DSAMidlet codeTables, DSACanvas cv, int capacity) {
      this.codeTables = codeTables;
      this.cv = cv;
      this.buffer = new byte[capacity];
      this.reset();
   }

   /**
    * Discards content by zeroing the counters only. The buffer array and its old bytes are kept,
    * and hyphenation is switched back on.
    */
   public void reset() {
      this.bufferLength = 0;
      this.wordCount = 0;
      this.segmentCount = 0;
      this.hyphenEnabled = true;
      this.lineStart = 0;
      this.lineWidth = 0;
   }

   public void appendByte(byte code) {
      boolean retry;
      do {
         retry = false;

         try {
            this.buffer[this.bufferLength] = code;
            this.lineWidth += this.codeTables.entryValue((int)code);
            ++this.bufferLength;
            // Example with areaWidth 18: the buffer holds A(6) B(6) break(2), and appending C(6)
            // makes the width 20. The scan finds the break at index 2, so C shifts down to index 2
            // and setLineStart(2, 1) ends row A B, leaving width 6 for C.
            if (this.lineWidth > this.cv.areaWidth) {
               // wrap at the last break inside the current line, or hard-break if there is none
               short breakPos;
               for(breakPos = (short)(this.bufferLength - 1); breakPos >= this.lineStart && this.buffer[breakPos] != -1; --breakPos) {
               }

               // A break found exactly at lineStart does not count, so that case takes the
               // hard-break path.
               if (breakPos > this.lineStart) {
                  --this.bufferLength;

                  // Shifting the tail left removes the break code, so it is drawn neither at the
                  // end of the ended row nor at the start of the next.
                  for(short i = breakPos; i < this.bufferLength; ++i) {
                     this.buffer[i] = this.buffer[i + 1];
                  }

                  this.setLineStart(breakPos, (byte)(this.hyphenEnabled ? 1 : 0));
               } else {
                  // With no usable break, the code just appended is moved to the next row and the
                  // row ends before it.
                  this.setLineStart((short)(this.bufferLength - 1), (byte)0);
               }
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            // The store threw before lineWidth or bufferLength changed, so after growing by 500
            // bytes the loop retries the same code cleanly.
            System.gc();
            byte[] grown = new byte[this.buffer.length + 500];
            System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
            this.buffer = grown;
            System.gc();
            retry = true;
         }
      } while(retry);

   }

   /**
    * Lays out a header whose last row is centred and followed by an empty row, draws it, and
    * returns the number of screen rows used. Example: with 3 rows and cv.rowCount 10 it returns 3,
    * which layoutWithSegments uses as topRow.
    */
   public byte layoutBlock(byte[] codes) {
      this.reset();
      this.writeBytes(codes);
      this.markSegment((byte)2);
      this.markSegment((byte)0);
      return (byte)this.runSelectionLoop(2, null, (byte)0);
   }

   public void writeBytesLine(byte[] codes) {
      this.writeBytes(codes);
      this.newLine();
   }

   /**
    * Produces label, break, number, and ends the row with kind 3, so drawToken right-aligns the
    * number after the last break.
    */
   public void writeFormatted(byte[] codes, int value) {
      this.writeBytes(codes);
      this.breakLine();
      this.writeInt(value);
      this.markSegment((byte)3);
   }

   /**
    * The checkbox goes first, then a break separates it from the label.
    */
   public void startSegmentWithBytes(short segmentValue, byte[] codes, int value) {
      this.recordSegment(segmentValue);
      this.breakLine();
      this.writeFormatted(codes, value);
   }

   public void startSegment(short segmentValue, byte[] codes) {
      this.recordSegment(segmentValue);
      this.breakLine();
      this.writeBytes(codes);
      this.markSegment((byte)0);
   }

   /**
    * The header is drawn first and its row count becomes the top offset of the list. Each entry
    * becomes a segment whose value is its index, followed by a final segment with value -2.
    * selection is read and updated by runSelectionLoop.
    */
   public short layoutWithSegments(byte[] header, byte[][] entries, byte[] selection, byte[] lastEntry) {
      byte topRow = this.layoutBlock(header);
      // Only the buffer is cleared, so the header rows already drawn stay above topRow.
      this.reset();

      short i;
      for(i = 0; i < entries.length; ++i) {
         this.startSegment(i, entries[i]);
      }

      this.startSegment((short)-2, lastEntry);
      return this.runSelectionLoop(1, selection, topRow);
   }

   /**
    * first and count give the index range. With levels set, index 8 is skipped, and an index whose
    * levelCost lies from 0 up to improvementPoints gets a checkbox segment valued with that index.
    * With levels clear, every index shows its stat and none is selectable.
    */
   public void writeRange(int first, int count, boolean flag, boolean levels) {
      int value;
      int level = 0;

      for(byte index = (byte)first; index < first + count; ++index) {
         if (!levels || index != 8) {
            if (levels && (level = this.cv.levelCost(index)) <= this.codeTables.improvementPoints && level >= 0) {
               this.recordSegment((short)index);
               this.breakLine();
            }

            if (levels) {
               value = level;
            } else {
               value = this.codeTables.stat(index);
               // For indices 52 to 55 only the low 8 bits of the stat are shown.
               if (index >= 52 && index < 56) {
                  value &= 255;
               }
            }

            // A negative cost prints the label alone, without a number.
            if (levels && value < 0) {
               this.writeBytesLine(this.codeTables.text(index));
            } else {
               this.writeFormatted(this.codeTables.text(index), value);
            }
         }
      }

   }

   /**
    * Besides recording the row end, this recomputes lineWidth from the codes carried onto the new
    * row, such as the tail moved by a wrap.
    */
   public void setLineStart(short start, byte kind) {
      this.wordStarts[this.wordCount] = start;
      this.wordKinds[this.wordCount++] = kind;
      this.lineStart = start;
      this.lineWidth = 0;

      for(int i = this.lineStart; i < this.bufferLength; ++i) {
         this.lineWidth += this.codeTables.entryValue((int)this.buffer[i]);
      }

   }

   public void markSegment(byte kind) {
      this.setLineStart(this.bufferLength, kind);
   }

   public void newLine() {
      this.markSegment((byte)0);
   }

   public void breakLine() {
      this.appendByte((byte)-1);
   }

   /**
    * 254 and 255 act as control codes, for ending a row and for a break.
    */
   public void writeCode(int code) {
      if (code == 254) {
         this.newLine();
      } else if (code == 255) {
         this.breakLine();
      } else {
         this.appendByte((byte)code);
      }

   }

   /**
    * Digits map to 0-9, '+' to 10, '-' to 11, A-Z to 12-37, Ä Ö Ü to 38-40, a-z to 41-66, ä ö ü to
    * 67-69, ß to 70, and ':' , '.' '/' to 71-74. Every other character, including a space, becomes
    * a break.
    */
   public static int charToCode(char c) {
      if (c >= 48 && c <= 57) {
         return (byte)(c - 48);
      } else if (c >= 65 && c <= 90) {
         return (byte)(c - 65 + 12);
      } else if (c >= 97 && c <= 122) {
         return (byte)(c - 97 + 41);
      } else {
         int code;
         switch(c) {
         case ',':
            return 72;
         case '-':
            return 11;
         case '.':
            return 73;
         case '/':
            return 74;
         case ':':
            return 71;
         case '+':
            return 10;
         default:
            switch(c) {
            case 'Ä':
               code = 38;
               break;
            case 'Ö':
               code = 39;
               break;
            case 'Ü':
               code = 40;
               break;
            case 'ß':
               code = 70;
               break;
            case 'ä':
               code = 67;
               break;
            case 'ö':
               code = 68;
               break;
            case 'ü':
               code = 69;
               break;
            default:
               // any other character becomes a break
               code = 255;
            }

            return code;
         }
      }
   }

   /**
    * Codes 12 to 40 (capitals) move up by 29 to the lower-case range, so 'A' at 12 becomes 41 'a'.
    * The unsigned mask makes codes below 12 wrap to large values and pass through unchanged.
    * mapCodeBack undoes this for 41 to 69.
    */
   public static byte mapCodeForward(byte code) {
      return (code - 12 & 255) < 29 ? (byte)(code + 29) : code;
   }

   public static byte mapCodeBack(byte code) {
      return (code - 41 & 255) < 29 ? (byte)(code - 29) : code;
   }

   /**
    * Uses two passes, one to count and one to fill. Breaks cast to -1, so spaces and unknown
    * characters are dropped rather than encoded. Text with no codable characters gives null, not
    * an empty array.
    */
   public static byte[] encodeChars(String text) {
      int count = 0;

      int i;
      for(i = 0; i < text.length(); ++i) {
         if ((byte)charToCode(text.charAt(i)) >= 0) {
            ++count;
         }
      }

      if (count > 0) {
         byte[] codes = new byte[count];
         count = 0;

         for(i = 0; i < text.length(); ++i) {
            byte code = (byte)charToCode(text.charAt(i));
            if (code >= 0) {
               codes[count++] = code;
            }
         }

         return codes;
      } else {
         return null;
      }
   }

   public void writeChar(char c) {
      this.writeCode(charToCode(c));
   }

   public void writeString(String text) {
      for(int i = 0; i < text.length(); ++i) {
         this.writeChar(text.charAt(i));
      }

   }

   public void writeBytesAndBreak(byte[] codes) {
      this.writeBytes(codes);
      this.markSegment((byte)2);
   }

   /**
    * Masking with 255 turns stored bytes -2 and -1 into the control codes 254 and 255.
    */
   public void writeBytes(byte[] codes) {
      for(int i = 0; i < codes.length; ++i) {
         this.writeCode(codes[i] & 255);
      }

   }

   public void writeEncoded(byte id) {
      this.writeBytes(this.codeTables.text(id));
   }

   public boolean readBit() {
      // Takes the bit at bitPos of the current byte. After bit 0 the cursor moves to bit 7 of the
      // next byte.
      boolean bit = (this.codeTables.chunkBuffers[0][this.bitBytePos] >> this.bitPos & 1) != 0;
      --this.bitPos;
      if (this.bitPos < 0) {
         ++this.bitBytePos;
         this.bitPos += 8;
      }

      return bit;
   }

   // Walks the decoding tree bit by bit, emitting a code whenever a positive entry is reached
   public void decodeWithTables(int page) {
      // Any exception, including reading past the decoding tables, silently ends decoding with the
      // text written so far kept.
      try {
         this.codeTables.loadChunk(0, page);
         byte node = 0;
         this.bitBytePos = 0;
         this.bitPos = 7;
         this.cv.clearRow(1);
         short offset = 0;

         while(this.bitBytePos < this.codeTables.chunkLengths[0]) {
            this.cv.updateProgress(1, this.bitBytePos, this.codeTables.chunkLengths[0] - 1);
            // A zero entry ends the text. A negative entry is a branch that reads one bit: a 1
            // skips ahead by the entry's magnitude and a 0 moves on by one.
            byte entry = this.codeTables.entryTexts[node][offset];
            if (entry == 0) {
               return;
            }

            if (entry > 0) {
               // Subtracting 3 reserves small entries: entry 1 gives 254 (end row), entry 2 gives
               // 255 (break), and entry 3 gives code 0. The entry also selects the next node, so
               // decoding continues in a table chosen by the symbol just emitted.
               this.writeCode(entry - 3 & 255);
               node = entry;
               offset = 0;
            } else if (this.readBit()) {
               offset -= entry;
            } else {
               ++offset;
            }
         }
      } catch (Exception e) {
      }

   }

   public void writeDigit(int value) {
      // Digit codes equal digit values, so the last decimal digit is appended directly as a code.
      this.appendByte((byte)(value % 10));
   }

   /**
    * Writes digits most significant first by recursion. For example, 305 calls writeInt(30), which
    * calls writeInt(3), giving 3, 0, 5. A negative value gets code 11 first.
    */
   public void writeInt(int value) {
      if (value < 0) {
         this.writeChar('-');
         value = -value;
      }

      if (value >= 10) {
         this.writeInt(value / 10);
      }

      this.writeDigit(value);
   }

   /**
    * Returns the start offset of the given row, which is where the previous row ended, and 0 for
    * the first row.
    */
   public int getTokenEnd(int row) {
      return row == 0 ? 0 : Math.abs(this.wordStarts[row - 1]);
   }

   public void recordSegment(short value) {
      // The checkbox is stored in the text as entryCount plus the segment index; segmentStarts
      // keeps the row the segment begins on.
      this.appendByte((byte)(this.codeTables.entryCount + this.segmentCount));
      this.segmentStarts[this.segmentCount] = (short)this.wordCount;
      this.segmentValues[this.segmentCount++] = value;
   }

   public void writeTwoDigits(int value) {
      // Only the last two decimal digits are written. For example, a year of 2024 gives 202 % 10 =
      // 2 and then 4.
      this.writeDigit(value / 10);
      this.writeDigit(value);
   }

   public void writeTimestamp(long time) {
      // Reuses the shared static Date and Calendar and writes DD-MM-YY HH:MM:SS, with the space
      // becoming a break code.
      scratchDate.setTime(time);
      calendar.setTime(scratchDate);
      this.writeTwoDigits(calendar.get(Calendar.DATE));
      this.writeChar('-');
      this.writeTwoDigits(calendar.get(Calendar.MONTH) + 1);
      this.writeChar('-');
      this.writeTwoDigits(calendar.get(Calendar.YEAR));
      this.writeChar(' ');
      this.writeTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
      this.writeChar(':');
      this.writeTwoDigits(calendar.get(Calendar.MINUTE));
      this.writeChar(':');
      this.writeTwoDigits(calendar.get(Calendar.SECOND));
   }

   public void recordStreamPosition(DataInputStream in) throws IOException {
      // Example: with streamBase 100 and 60 bytes still available, the segment value is 39.
      short position = (short)(this.streamBase - in.available() - 1);
      this.recordSegment(position);
   }

   public void writeImageRows(byte imageId) {
      Image image;
      if ((image = this.cv.getImage((int)imageId)) != null) {
         // Rounds the image height up to 12-pixel rows, so a height of 30 gives 29 / 12 + 1 = 3
         // rows.
         int rows = (image.getHeight() - 1) / 12 + 1;
         // Starts a fresh row only when the current row already holds codes, so the strips never
         // share a row with text.
         if (this.wordCount > 0 && this.wordStarts[this.wordCount - 1] != this.bufferLength) {
            this.newLine();
         }

         for(byte row = 0; row < rows; ++row) {
            // Each strip row stores the image id and its row number, which drawToken reads back to
            // offset the icon.
            this.appendByte(imageId);
            this.appendByte(row);
            this.markSegment((byte)4);
         }

      }
   }

   // Draws the codes of buffer[start..end) from x and returns the x after them
   public int measureRange(int x, int y, int start, int end, int selected) {
      for (int i = start; i < end; i++) {
         int v = buffer[i] & 0xff;
         // A break advances 2 pixels; codes from entryCount up are segment checkboxes, ticked when
         // their index equals selected.
         if (v == 0xff) x += 2;
         else if (v < codeTables.entryCount) x = cv.drawCell(x, y, false, v);
         else x = cv.drawCheckbox(x, y, selected == v - codeTables.entryCount);
      }
      return x;
   }

   // Draws one row according to its kind: 0 left, 1 justified, 2 centred, 3 value right-aligned, 4 image strip
   public void drawToken(int rowY, int r, int selected) {
      int x = 0;
      int start = getTokenEnd(r);
      short end = wordStarts[r];
      // The row is cleared even when r is past the last row, so rows beyond the text show as
      // blank.
      cv.fillArea(x, rowY, cv.areaWidth, 12, 0xFFFFFF);
      if (r >= wordCount) return;
      byte t = wordKinds[r];
      if (t == 0) {
         measureRange(x, rowY, start, end, selected);
         return;
      }
      if (t == 1) {
         // slack is the width left after all non-break codes, and it is shared out among the break
         // gaps.
         int spaces = 0, slack = cv.areaWidth;
         for (int i2 = start; i2 < end; i2++) {
            if (buffer[i2] == -1) spaces++; else slack -= codeTables.entryValue((int)buffer[i2]);
         }
         int a = start, n2 = 0;
         while (n2 <= spaces) {
            int b;
            for (b = a; b < end && buffer[b] != -1; b++) { }
            x = measureRange(x, rowY, a, b, selected);
            if (n2 < spaces) {
               // Gaps use differences of cumulative shares, so the rounding adds up to exactly
               // slack. For example, slack 10 over 3 gaps gives 3, 3 and 4. With no breaks the
               // loop runs once and never divides.
               x += slack * (n2 + 1) / spaces - slack * n2 / spaces;
            }
            n2++;
            a = b + 1;
         }
         return;
      }
      if (t == 2) {
         // Centres the row by starting at half the width left over after measuring its codes.
         x = (cv.areaWidth - cv.measureBytes(buffer, start, end)) / 2;
         measureRange(x, rowY, start, end, selected);
         return;
      }
      if (t == 3) {
         // b ends up at the last break in the row, and slack counts the widths of every code,
         // break included. The number after b is then drawn at the end of the remaining space.
         int slack = cv.areaWidth;
         int b = start;
         for (int i2 = start; i2 < end; i2++) {
            if (buffer[i2] == -1) b = i2;
            slack -= codeTables.entryValue((int)buffer[i2]);
         }
         x = measureRange(x, rowY, start, b, selected);
         x = x + slack + 2;
         measureRange(x, rowY, b + 1, end, selected);
         return;
      }
      if (t == 4) {
        // The two stored bytes are the image id and the strip index, so the icon is drawn shifted
        // up by index times 12 to show that strip's slice.
        byte imgId = buffer[start];
        byte line = buffer[start + 1];
        cv.drawIconAt(imgId, 0, rowY - line * 12);
        return;
      }
   }

   // Mode 2 only lays out and reports the row count; otherwise scrolls and selects segments by key until confirmed or cancelled
   public short runSelectionLoop(int mode, byte[] sel, byte topRow) {
      // baseSeg is always 0. rowPos is the first visible row and segPos the highlighted segment,
      // while drawRow and drawSeg hold what is currently on screen. In mode 2, baseRow starts the
      // view so that the last row is visible.
      short result = 0;
      int baseSeg = 0;
      int baseRow = 0;
      int lastSeg = segmentCount - 1;
      int lowerRow = wordCount - 1;
      int visibleRows = cv.rowCount - topRow;
      boolean finished = false;
      if (mode == 2) baseRow = Math.max(lowerRow - visibleRows + 1, 0);
      int segPos = baseSeg;
      int drawSeg = baseSeg;
      int rowPos = baseRow;
      // sel supplies the starting segment and row offset. The segment is clamped to the last one
      // that exists.
      if (sel != null) {
         segPos += sel[0];
         rowPos += sel[1];
         if (segPos > lastSeg && lastSeg >= 0) segPos = lastSeg;
      }
      // A drawRow of -1 means nothing is drawn yet, so the first pass paints every visible row.
      int drawRow = -1;
      while (!finished) {
         if (rowPos != drawRow || segPos != drawSeg) {
            if (segPos != drawSeg) {
               // When the selection changes, the view scrolls just far enough to keep the new
               // segment's first row visible, either at the top or at the bottom.
               if (rowPos > segmentStarts[segPos]) rowPos = segmentStarts[segPos];
               if (rowPos < segmentStarts[segPos] - visibleRows + 1) {
                  rowPos = (short)(segmentStarts[segPos] - visibleRows + 1);
               }
            }
            // The view scroll shifts the rows already on screen by drawRow - rowPos, walking
            // top-down when the view moved down or stayed and bottom-up when it moved up.
            if (drawRow >= 0) {
               if (drawRow <= rowPos) {
                  for (int i = 0; i < visibleRows; i++) cv.drawStrip(i + topRow, drawRow - rowPos);
               } else {
                  for (int i = visibleRows - 1; i >= 0; i--) cv.drawStrip(i + topRow, drawRow - rowPos);
               }
            }
            for (int i = 0; i < visibleRows; i++) {
               // Repaints only the rows the shift did not cover, plus the start rows of the old
               // and new segments whose checkbox ticks change.
               if (drawRow < 0 || i + rowPos < drawRow || i + rowPos >= drawRow + visibleRows
                  || segPos != drawSeg && (drawSeg >= 0 && i + rowPos == segmentStarts[drawSeg] || i + rowPos == segmentStarts[segPos])) {
                  drawToken((i + topRow) * 12, i + rowPos, segPos);
               }
            }
            drawSeg = segPos;
            drawRow = rowPos;
            cv.repaint();
            cv.serviceRepaints();
         }
         if (mode != 2) {
            // A negative key ends the loop and becomes the result.
            int key = cv.waitKey();
            if (key < 0) { result = (short)key; finished = true; }
            if (mode == 1) {
               // In list mode, scrolling up or down turns into a segment step once the next row
               // would reach the neighbouring segment's start.
               if (key == Canvas.UP && drawSeg > baseSeg && drawRow - 1 <= segmentStarts[drawSeg - 1]) key = Canvas.LEFT;
               if (key == Canvas.DOWN && drawSeg < lastSeg && drawRow + 1 >= segmentStarts[drawSeg + 1] - visibleRows + 1) key = Canvas.RIGHT;
            }
            switch (key) {
            case Canvas.UP:
               if (drawRow > baseRow) rowPos = drawRow - 1;
               continue;
            case Canvas.LEFT:
               if (drawSeg > baseSeg) segPos = drawSeg - 1;
               continue;
            case Canvas.RIGHT:
               if (drawSeg < lastSeg) segPos = drawSeg + 1;
               continue;
            case Canvas.DOWN:
               if (drawRow < lowerRow - visibleRows + 1) rowPos = drawRow + 1;
               continue;
            case Canvas.FIRE:
               if (drawSeg < segmentCount) {
                  // selected segment scrolled out of view: force a redraw instead of confirming
                  if (rowPos > segmentStarts[segPos] || rowPos < segmentStarts[segPos] - visibleRows + 1) {
                     drawSeg = -1;
                     continue;
                  }
                  // The confirmed segment's stored value is returned, for example the entry index
                  // or -2 in layoutWithSegments.
                  result = segmentValues[drawSeg];
               } else result = -2;
               finished = true;
               continue;
            default:
               continue;
            }
         }
         // Only mode 2 gets here, after a single draw. It returns topRow plus the rows shown, so 3
         // rows from topRow 0 give 3.
         result = (short)(topRow + lowerRow - baseRow + 1);
         break;
      }
      // Writes the final segment and row offset back so a later call can restore the same view.
      if (sel != null) {
         sel[0] = (byte)(drawSeg - baseSeg);
         sel[1] = (byte)(drawRow - baseRow);
      }
      return result;
    }

}
