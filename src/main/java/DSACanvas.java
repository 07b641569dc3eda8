/*
 * Draws the game's framed screen and runs its interactive screens on top of a text-flow writer:
 * the main menu, stat and item editing, equipment, shops, stat and spell checks, and dice fights.
 * runScript reads one command byte from a page of script chunk 2 and dispatches to these screens,
 * which read their operands from the same stream. Each screen writes segments into script and then
 * blocks in runSelectionLoop or waitKey until keyPressed stores a game action and notifies. All
 * drawing goes through areaGraphics into bufferImage, which paint copies at 7,7 into backBuffer,
 * where initLayout has already drawn the border. initLayout must therefore run before any drawing,
 * because it creates bufferImage, loads the glyph sheet and sets the column positions.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the framed play area and glyph text, and runs menus, trading and
 * dice fights on data from DSAMidlet and TextFlowWriter.
 */
public final class DSACanvas extends FullCanvas
{
    public static final String[] labels = TextFlowWriter.strings;
    public static final byte[][] dataTables = TextFlowWriter.tables;
    /**
     * Tables 0 to 5 are split at 'H' bytes into records, and each set is the entry list of one
     * screen: ruleRecords for runMainMenu, tableRecords for runValuesMenu, itemRecords for
     * runEquipmentMenu, bonusRecords for the fight options in runTurn, charRecords for drawSlots
     * and spellRecords for runShop. The later tables are used whole, by index.
     */
    public byte[][] ruleRecords = splitRecords(dataTables[0]);
    public byte[][] tableRecords = splitRecords(dataTables[1]);
    public byte[][] itemRecords = splitRecords(dataTables[2]);
    public byte[][] bonusRecords = splitRecords(dataTables[3]);
    public byte[][] charRecords = splitRecords(dataTables[4]);
    public byte[][] spellRecords = splitRecords(dataTables[5]);
    /**
     * Passed whole as the last argument of layoutWithSegments, and as the text of the segment with
     * id -2 on the list screens.
     */
    public final byte[] keyCodes = dataTables[6];
    /**
     * areaWidth and areaHeight give the size of bufferImage, the drawable area inside the 7 px
     * border; rowCount is the number of 12 px text rows that fit in it.
     */
    public int areaWidth;
    public int areaHeight;
    public int rowCount;
    /**
     * Base image index: 2 while initLayout draws the border from images 2..9, then 10, the first
     * overlay that animateSequence shows.
     */
    public short pageIndex;
    /**
     * When this is non-null, paint shows only this image, centered, in place of the area.
     */
    public Image overlayImage;
    public int canvasWidth = getWidth();
    public int canvasHeight = getHeight();
    /**
     * Holds the border that initLayout draws once; paint copies bufferImage into it at 7,7 and
     * then shows it whole.
     */
    public Image backBuffer = Image.createImage(canvasWidth, canvasHeight);
    public Graphics backGraphics = backBuffer.getGraphics();
    public Graphics areaGraphics;
    public DSAMidlet game;
    public TextFlowWriter script;
    public Image bufferImage;
    /**
     * Number of 12 px glyph cells in one row of the glyph sheet; drawCell uses it to turn an index
     * into a sheet row and column.
     */
    public int cellsPerRow;
    /**
     * Last game action from keyPressed. waitKey returns it, and the dice loops clear it and poll
     * it for FIRE while they animate.
     */
    public int lastKey;
    /**
     * labelX and valueX sit 18 and 12 px from the area's right edge. They place the modifier, pool
     * and roll numbers of checks, and the number in pickValue.
     */
    public int labelX;
    public int valueX;
    /**
     * x positions of the four value columns in the fight table, filled by initLayout.
     */
    public int[] columnX;
    public final Command selectCommand = new Command(labels[1], Command.OK, 1);
    public final Command backCommand = new Command(labels[2], Command.BACK, 1);
    public final Command closeCommand = new Command(labels[3], Command.SCREEN, 1);
    /**
     * 12-byte scratch record that computeCombatValues fills in the same layout as one combatant
     * row of entries; drawCharacterSheet reads it.
     */
    public final byte[] statBytes = new byte[12];
    public Image cellIcon;
    public Image[] images;
    public Image tempImage;
    public Image tokenIcon;
    /**
     * One bit per item. runShop reads it from the script, and pickPurchase offers the items whose
     * bit is set.
     */
    public byte[] flags;
    /**
     * Set only at the end of a successful initLayout; until then paint draws nothing but an
     * overlay.
     */
    public boolean ready = false;
    public String[] menuLabels = {labels[1], labels[5], labels[6], labels[7]};
    public int selectedIndex = -1;

    /**
     * Counts the rounds in which runCombat showed its round menu; it is reset at the start of each
     * fight.
     */
    int actionCount;
    /**
     * Combatant rows of the running fight, 12 bytes each; runCombat creates the array and drops it
     * when it ends normally.
     */
    byte[] entries;
    /**
     * Bar width that updateProgress drew last, so it repaints only when the width in pixels
     * changes; clearRow resets it to 0.
     */
    int lastProgress;
    int progressWidth;
    /**
     * The single soft key shown. paint draws it as an icon at the area's lower right, and
     * getGameAction checks it; null when no key is shown.
     */
    Command currentCommand;

    // splits the data into records separated by 'H'
    public static byte[][] splitRecords(final byte[] data)
    {
        // Counts the separators first so the outer array is sized once: n separators give n + 1
        // slots. Example: bytes a b H c d give the records {a b} and {c d}, and two adjacent
        // separators give an empty record. Empty input, or a separator as the last byte, leaves
        // the final slot null, because the copy loop stops at the end of the data.
        int recordCount = 1;

        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == 'H')
            {
                recordCount++;
            }
        }
        final byte[][] records = new byte[recordCount][];
        int offset = 0;
        int index = 0;

        while (offset < data.length)
        {
            int length = 0;

            while (offset + length < data.length && data[offset + length] != 'H')
            {
                length++;
            }
            records[index] = new byte[length];
            System.arraycopy(data, offset, records[index], 0, length);
            index++;
            // Steps past the separator. After the last record, offset reaches data.length and the
            // loop ends.
            offset += length + 1;
        }
        return records;
    }

    /**
     * When game.waiting is set, this wakes a thread blocked on the midlet's monitor as the canvas
     * is shown. notify must be inside synchronized(game), because Java requires the caller to hold
     * that monitor.
     */
    public synchronized void showNotify()
    {
        if (game.waiting)
        {
            synchronized (game)
            {
                game.notify();
            }
        }
    }

    /**
     * The field initializers run before this body: they split the record tables, read the canvas
     * size and create backBuffer. Anything that needs the midlet's chunks or images waits for
     * initLayout.
     */
    public DSACanvas(final DSAMidlet midlet)
    {
        game = midlet;
    }

    /**
     * Loads every image, builds the text writer, sets the 12 px row grid and paints the border
     * into backBuffer once. Any exception is swallowed and leaves ready false, so paint then shows
     * nothing but an overlay.
     */
    public void initLayout()
    {
        int i;

        // One image per entry of chunk 1; loadImage yields null for an entry that fails to load.
        images = new Image[game.chunkEnds[1].length];

        for (i = 0; i < game.chunkEnds[1].length; i++)
        {
            images[i] = loadImage(i);
        }
        flags = DSAMidlet.newBitSet(game.items.length);
        // Garbage is collected before and after the writer is created, so its allocation and the
        // buffer image after it start from reclaimed heap.
        System.gc();
        script = new TextFlowWriter(game, this, 500);
        System.gc();

        try
        {
            pageIndex = 2;
            // Rows are 12 px high, and 14 px is the 7 px border on each side. Example: a 176 x 208
            // canvas gives rowCount (208 - 14) / 12 = 16, areaWidth 162 and areaHeight 192.
            rowCount = (canvasHeight - 14) / 12;
            areaWidth = canvasWidth - 14;
            areaHeight = rowCount * 12;
            bufferImage = Image.createImage(areaWidth, areaHeight);
            areaGraphics = bufferImage.getGraphics();
            // Image 0 is the glyph sheet and image 1 the token icon; cellsPerRow counts the whole
            // 12 px cells across the sheet.
            cellIcon = getImage(0);
            tokenIcon = getImage(1);
            cellsPerRow = cellIcon.getWidth() / 12;

            // Border pieces are images pageIndex + 0..7: 0 top-left, 3 top-right, 7 bottom-left
            // and 6 bottom-right corners, 4 and 5 the vertical edge and middle pieces, 1 and 2 the
            // horizontal ones.
            final Image imageTL = getImage(pageIndex); // top-left
            final Image imageTR = getImage(pageIndex + 3);
            final Image imageBL = getImage(pageIndex + 7);
            final Image imageBR = getImage(pageIndex + 6);
            final int borderLeft = 0;
            final int borderRight = canvasWidth;
            final int borderTop = 0;
            final int borderBottom = canvasHeight;
            final int leftWidth = imageTL.getWidth();
            final int rightWidth = imageTR.getWidth();
            final int topHeight = imageTL.getHeight();
            final int bottomHeight = imageBL.getHeight();
            backGraphics.setClip(0, 0, borderRight, borderBottom);
            backGraphics.drawImage(imageTL, borderLeft, borderTop,
                                   Graphics.LEFT | Graphics.TOP);
            backGraphics.drawImage(imageTR, borderRight, borderTop,
                                   Graphics.RIGHT | Graphics.TOP);
            backGraphics.drawImage(imageBL, borderLeft, borderBottom,
                                   Graphics.LEFT | Graphics.BOTTOM);
            backGraphics.drawImage(imageBR, borderRight, borderBottom,
                                   Graphics.RIGHT | Graphics.BOTTOM);

            final Image edgeVImg = getImage(pageIndex + 4);
            final Image middleVImg = getImage(pageIndex + 5);
            final int edgeVHeight = edgeVImg.getHeight();
            final int middleVHeight = middleVImg.getHeight();
            // As many whole middle pieces as fit between the corners are centered, and plain edge
            // pieces fill the gaps on both sides. Example: a height of 208, corners 20 px high and
            // a 30 px middle piece give (208 - 40) / 30 = 5 pieces, drawMinV (20 + 188 - 150) / 2
            // = 29 and drawMaxV 179.
            final int numMiddleV =
                (borderBottom - bottomHeight - topHeight) / middleVHeight;
            final int drawMinV =
                (topHeight + borderBottom - bottomHeight -
                 numMiddleV * middleVHeight) / 2;
            final int drawMaxV = drawMinV + numMiddleV * middleVHeight;

            // left and right borders
            for (i = topHeight; i < drawMinV; i += edgeVHeight)
            {
                backGraphics.drawImage(edgeVImg, borderLeft, i,
                                       Graphics.LEFT | Graphics.TOP);
                backGraphics.drawImage(edgeVImg, borderRight, i,
                                       Graphics.RIGHT | Graphics.TOP);
            }

            // These tiles are anchored at their bottom edge and stacked upward from the bottom
            // corner, so the lower gap is filled from its lower end.
            for (i = borderBottom - bottomHeight; i >= drawMaxV;
                    i -= edgeVHeight)
            {
                backGraphics.drawImage(edgeVImg, borderLeft, i,
                                       Graphics.LEFT | Graphics.BOTTOM);
                backGraphics.drawImage(edgeVImg, borderRight, i,
                                       Graphics.RIGHT | Graphics.BOTTOM);
            }

            for (i = drawMinV; i < drawMaxV; i += middleVHeight)
            {
                backGraphics.drawImage(middleVImg, borderLeft, i,
                                       Graphics.LEFT | Graphics.TOP);
                backGraphics.drawImage(middleVImg, borderRight, i,
                                       Graphics.RIGHT | Graphics.TOP);
            }
            // top and bottom borders
            final Image edgeHImg = getImage(pageIndex + 1);
            final Image middleHImg = getImage(pageIndex + 2);
            final int edgeHWidth = edgeHImg.getWidth();
            final int middleHWidth = middleHImg.getWidth();
            // Same centering across the width: whole middle pieces between the corners, with edge
            // pieces filling from each corner inward.
            final int numMiddleH =
                (borderRight - rightWidth - leftWidth) / middleHWidth;
            final int drawMinH =
                (leftWidth + borderRight - rightWidth -
                 numMiddleH * middleHWidth) / 2;
            final int drawMaxH = drawMinH + numMiddleH * middleHWidth;
            for (i = leftWidth; i < drawMinH; i += edgeHWidth)
            {
                backGraphics.drawImage(edgeHImg, i, borderTop,
                                       Graphics.LEFT | Graphics.TOP);
                backGraphics.drawImage(edgeHImg, i, borderBottom,
                                       Graphics.LEFT | Graphics.BOTTOM);
            }
            for (i = borderRight - rightWidth; i >= drawMaxH; i -= edgeHWidth)
            {
                backGraphics.drawImage(edgeHImg, i, borderTop,
                                       Graphics.RIGHT | Graphics.TOP);
                backGraphics.drawImage(edgeHImg, i, borderBottom,
                                       Graphics.RIGHT | Graphics.BOTTOM);
            }
            for (i = drawMinH; i < drawMaxH; i += middleHWidth)
            {
                backGraphics.drawImage(middleHImg, i, borderTop,
                                       Graphics.LEFT | Graphics.TOP);
                backGraphics.drawImage(middleHImg, i, borderBottom,
                                       Graphics.LEFT | Graphics.BOTTOM);
            }
            for (i = drawMinH; i < drawMaxH; i += middleHWidth)
            {
                backGraphics.drawImage(middleHImg, i, borderTop,
                                       Graphics.LEFT | Graphics.TOP);
                backGraphics.drawImage(middleHImg, i, borderBottom,
                                       Graphics.LEFT | Graphics.BOTTOM);
            }

            // From here on, pageIndex + i addresses the overlay images shown by animateSequence.
            pageIndex += 8;
            labelX = areaWidth - 18;
            valueX = areaWidth - 12;

            final int columnCount = 4;
            final int columnSpacing = 18;

            columnX = new int[columnCount];

            for (i = 0; i < columnX.length; i++)
            {
                // Four columns 18 px apart, ending 2 px past the area's right edge. With areaWidth
                // 162 they sit at 92, 110, 128 and 146.
                columnX[i] = areaWidth + 2 - (columnCount - i) * columnSpacing;
            }
            lastKey = 0;
            System.gc();
            ready = true;
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Until initLayout has loaded the glyph sheet, messages go to a platform alert and empty ones
     * are dropped. After that they are written to the text flow and shown with runSelectionLoop
     * mode 2. A null message shows nothing in either case.
     */
    public void showMessage(final String message)
    {
        if (message != null)
        {
            if (cellIcon == null)
            {
                if (message.length() > 0)
                {
                    game.showAlert(labels[4], message);
                }
            }
            else
            {
                script.writeString(message);
                script.newLine();
                script.runSelectionLoop(2, null, (byte)0);
            }
        }
    }

    public void showLabel(final int index)
    {
        // An index past menuLabels shows labels[8] followed by the number.
        if (index < menuLabels.length)
        {
            showMessage(menuLabels[index]);
        }
        else
        {
            showMessage(labels[8] + index);
        }
    }

    /**
     * Reads the command byte at offset page of script chunk 2, and the operands that follow it. A
     * negative page skips the read and serves as the command itself, so -1 opens the main menu
     * with scriptStream null, and any other negative value matches no case. Exceptions are
     * swallowed, so a truncated script just ends the command.
     */
    public void runScript(short page)
    {
        short command = page;

        try
        {
            // Hides the close soft key if it is the one shown.
            removeCommand(closeCommand);

            DataInputStream scriptStream = null;

            if (page >= 0)
            {
                scriptStream =
                    new DataInputStream(new ByteArrayInputStream(game.chunkBuffers[2],
                                        0,
                                        game.chunkLengths[2]));
                scriptStream.skip(page);
                command = (short)scriptStream.readByte();
            }
            switch (command)
            {
                // Command 2 jumps to the page given by the next short.
                case 2:
                    game.setPage(scriptStream.readShort());
                    break;

                case -1:
                    runMainMenu();
                    break;

                case 4:

                    final byte attribute = scriptStream.readByte();
                    final byte value =
                        (byte)game.eval(scriptStream);
                    // These two shorts are the pages runCheck takes on success and on failure.
                    page = scriptStream.readShort();

                    final short failurePage = scriptStream.readShort();

                    runCheck(attribute, value, page, failurePage);
                    break;

                // runCombat and runShop read the rest of their data from the same stream.
                case 5:
                    runCombat(scriptStream);
                    break;

                case 15:
                    game.loadGame(script);
                    break;

                case 17:
                    game.newCharacter(scriptStream.readShort());

                    break;

                case 18:
                    runDownload(scriptStream.readShort());
                    break;

                case 19:
                    runUpload();
                    break;

                case 22:
                    runShop(scriptStream);
                    break;

                default:
                    break;
            }
            if (scriptStream != null)
            {
                scriptStream.close();
            }
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Resets the writer, downloads and, on success, resets the equipment and moves to page. An
     * exception is shown as its text. runSelectionLoop mode 0 runs afterwards in every case, so
     * the result stays on screen until it returns.
     */
    public void runDownload(final short page)
    {
        script.reset();

        try
        {
            if (game.download())
            {
                game.resetEquipment();
                game.setPage(page);
            }
        }
        catch (final Exception e)
        {
            showMessage(e.toString());
        }
        script.runSelectionLoop(0, null, (byte)0);
    }

    /**
     * The game is reset and exited after a successful upload only once the final selection loop
     * returns, so the confirmation from labels[9] is shown first. A failed or thrown upload leaves
     * the game running.
     */
    public void runUpload()
    {
        boolean saved = false;

        drawFooter();
        script.reset();
        try
        {
            saved = game.upload();
            if (saved)
            {
                showMessage(labels[9]);
            }
        }
        catch (final Exception e)
        {
            showMessage(e.toString());
        }
        script.runSelectionLoop(0, null, (byte)0);
        if (saved)
        {
            game.reset();
            game.exit();
        }
    }

    public void drawArea()
    {
        // The clip is reset first because the earlier glyph and fill calls leave it set to their
        // own small rectangles.
        resetClip();
        fillArea(0, 0, areaWidth, areaHeight, 0xffffff);
    }

    public void resetClip()
    {
        areaGraphics.setClip(0, 0, areaWidth, areaHeight);
    }

    /**
     * Draws a glyph from the sheet, clipped to its entryValue width and 12 px. Glyphs sit in 12 px
     * cells, cellsPerRow per row. Example: 16 per row and index 20 shift the sheet 48 px left and
     * 12 px up. invert moves it a further 6 px left. A negative index only advances the column.
     */
    public int drawCell(int column, final int row, final boolean invert, final int index)
    {
        // The clip does the work of isolating one glyph: the whole sheet is drawn, shifted so that
        // the wanted cell lands at column,row. The column advances by entryValue even when nothing
        // is drawn.
        final int symbolWidth = game.entryValue(index);

        if (index >= 0)
        {
            areaGraphics.setClip(column, row, symbolWidth, 12);
            if (cellIcon != null)
            {
                areaGraphics.drawImage(cellIcon,
                                       column - index % cellsPerRow * 12 -
                                       (invert
                                        ? 6
                                        : 0), row - index / cellsPerRow *
                                       12, Graphics.LEFT | Graphics.TOP);
            }
        }
        column += symbolWidth;
        return column;
    }

    /**
     * Loads entry index of chunk 1 into the midlet's chunk buffer and decodes the first
     * chunkLengths[1] bytes as an image; returns null when loadChunk fails.
     */
    public Image loadImage(final int index)
    {
        if (game.loadChunk(1, index))
        {
            return Image.createImage(game.chunkBuffers[1], 0,
                                     game.chunkLengths[1]);
        }
        return null;
    }

    /**
     * Only valid after initLayout has filled images.
     */
    public Image getImage(final int index)
    {
        return images[index];
    }

    /**
     * Sums the glyph widths of bytes[start] to bytes[count - 1], so count is an end index rather
     * than a length. The bytes are passed signed here, while drawBytes masks them to 0..255.
     */
    public int measureBytes(final byte[] bytes, final int start, final int count)
    {
        int totalWidth = 0;

        for (int i = start; i < count; i++)
        {
            totalWidth += game.entryValue((int)bytes[i]);
        }
        return totalWidth;
    }

    public int measureAll(final byte[] bytes)
    {
        return measureBytes(bytes, 0, bytes.length);
    }

    /**
     * Text wider than the area gives a negative start x, and its left part falls outside the
     * buffer.
     */
    public void drawCenteredBytes(final int row, final byte[] bytes)
    {
        drawBytesAt((areaWidth - measureAll(bytes)) / 2, row, bytes);
    }

    /**
     * Bytes are unsigned glyph indexes; values at or above entryCount advance 2 px without
     * drawing.
     */
    public int drawBytes(int column, final int row, final byte[] bytes, final int start,
                         final int count)
    {
        // Returns the x after the last glyph, so calls can be chained, as resolveCombat does
        // across a whole line.
        for (int i = start; i < count; i++)
        {
            final int index = bytes[i] & 0xff;

            if (index < game.entryCount)
            {
                column = drawCell(column, row, false, index);
            }
            else
            {
                column += 2;
            }
        }
        return column;
    }

    public int drawBytesAt(final int column, final int row, final byte[] bytes)
    {
        return drawBytes(column, row, bytes, 0, bytes.length);
    }

    /**
     * Draws the absolute value as two 6 px digits and leaves the tens slot blank below 10. Only
     * the last two digits appear, so 123 draws 23. The column always advances 13 px.
     */
    public int drawNumber(int column, final int row, final int value)
    {
        final int numValue = Math.abs(value);

        if (numValue >= 10)
        {
            drawCell(column, row, false, numValue / 10 % 10);
        }
        drawCell(column + 6, row, false, numValue % 10);
        column += 12 +
                  1;
        return column;
    }

    /**
     * Clears a box first, black when inverted and white otherwise: two 6 px digit cells plus 1 px,
     * or three with a sign. The sign is glyph 11 for negative values and glyph 10 otherwise, and
     * it shifts the digits 6 px. Example: -7 with a sign draws glyph 11, a blank tens slot and 7,
     * and returns column + 19.
     */
    public int drawSignedNumber(int column, final int row, final boolean invert,
                                final boolean includeSign, final int value)
    {
        resetClip();
        fillArea(column - 1, row,
                 (includeSign ? 3 : 2) * 12 / 2 + 1, 12, invert ? 0 : 0xffffff);
        if (includeSign)
        {
            if (value < 0)
            {
                drawCell(column, row, invert, 11);
            }
            if (value >= 0)
            {
                drawCell(column, row, invert, 10);
            }
            column += 6;
        }
        final int i = Math.abs(value);

        if (i >= 10)
        {
            drawCell(column, row, invert, i / 10 % 10);
        }
        drawCell(column + 6, row, invert, i % 10);
        column += 12 +
                  1;
        return column;
    }

    public int drawCheckbox(final int column, final int row, final boolean checked)
    {
        // Builds a 12 px box, black when checked and white otherwise, with a right-pointing arrow
        // in the opposite colour. ~color flips every bit, and setColor ignores the top byte, so 0
        // becomes white and 0xffffff becomes black.
        final int color = checked
                          ? 0
                          : 0xffffff;
        areaGraphics.setColor(color);
        fillArea(column, row, 12, 12, color);
        areaGraphics.setColor(~color);
        areaGraphics.drawLine(column + 1, row + 5, column + 10, row + 5);
        areaGraphics.drawLine(column + 1, row + 6, column + 10, row + 6);
        areaGraphics.drawLine(column + 10, row + 5, column + 6, row + 1);
        areaGraphics.drawLine(column + 9, row + 5, column + 5, row + 1);
        areaGraphics.drawLine(column + 10, row + 6, column + 6, row + 10);
        areaGraphics.drawLine(column + 9, row + 6, column + 5, row + 10);
        return column + 12;
    }

    public void drawDot(final int column, final int row)
    {
        fillArea(column, row, 2, 2, 0);
    }

    /**
     * A 14 px black square with a 12 px white face and 2 px dots at offsets 2, 6 and 10. One
     * diagonal pair shows from 2, the other from 4, the middle side pair only on 6 and the centre
     * on odd values. Example: 5 shows all four corners and the centre. Values outside 1..6 leave
     * the face blank.
     */
    public void drawDice(final int column, final int row, final int value)
    {
        fillArea(column, row, 14, 14, 0);
        fillArea(column + 1, row + 1, 12, 12, 0xffffff);
        if (value >= 1 && value <= 6)
        {
            if (value >= 4)
            {
                drawDot(column + 2, row + 2);
            }
            if (value >= 2)
            {
                drawDot(column + 10, row + 2);
            }
            if (value == 6)
            {
                drawDot(column + 2, row + 6);
            }
            if (value % 2 == 1)
            {
                drawDot(column + 6, row + 6);
            }
            if (value == 6)
            {
                drawDot(column + 10, row + 6);
            }
            if (value >= 2)
            {
                drawDot(column + 2, row + 10);
            }
            if (value >= 4)
            {
                drawDot(column + 10, row + 10);
            }
        }
    }

    public void drawToken(final int column, final int row, final int value)
    {
        // The token icon is drawn with the number at offset 6,6 without a sign.
        resetClip();
        areaGraphics.setColor(0xffffff);
        areaGraphics.drawImage(tokenIcon, column, row,
                               Graphics.LEFT | Graphics.TOP);
        drawSignedNumber(column + 6, row + 6, false, false, value);
    }

    /**
     * Rolls the real result first and then rolls more for show, sleeping animSpeed ms per frame.
     * Without fast, animSpeed stays 100 and the loop spins until FIRE; after that it gains 100 per
     * frame, so the last frame comes at 500. At that point the seed is set back to its value
     * before result was rolled, which undoes the draws made by the earlier frames. The face is
     * then redrawn with result.
     */
    public int animateValue(final int column, final int row, boolean fast)
    {
        final int animRate = 100;
        int animSpeed = animRate;
        final long savedState = game.randomSeed;
        final int result = game.rollD6();

        lastKey = 0;
        do
        {
            if (lastKey == Canvas.FIRE)
            {
                fast = true;
            }
            if (fast)
            {
                animSpeed += 100;
            }
            if (animSpeed >= 500)
            {
                game.randomSeed = savedState;
            }
            drawDice(column, row, game.rollD6());
            repaint();
            game.sleep(animSpeed);
        }
        while (animSpeed < 500);

        drawDice(column, row, result);
        lastKey = 0;
        return result;
    }

    /**
     * Same loop as animateValue, with a d20 shown on the token. It returns result without
     * redrawing it, so the token keeps the frame drawn after the seed was restored.
     */
    public int animateToken(final int column, final int row, boolean fast)
    {
        final int animRate = 100;
        int animSpeed = animRate;
        final long savedState = game.randomSeed;
        final int result = game.rollD20();

        lastKey = 0;
        do
        {
            if (lastKey == Canvas.FIRE)
            {
                fast = true;
            }
            if (fast)
            {
                animSpeed += 100;
            }
            if (animSpeed >= 500)
            {
                game.randomSeed = savedState;
            }
            drawToken(column, row, game.rollD20());
            repaint();
            game.sleep(animSpeed);
        }
        while (animSpeed < 500);
        lastKey = 0;
        return result;
    }

    /**
     * Column 0..4 in the 5-wide lookup table used by levelCost. Up to 9 (negatives included) gives
     * 4; 10, 11, 13, 18 and 22 give 3; 23 gives 1; the rest below 34 give 2; 34 and above give 0.
     */
    public byte categoryOf(final int group)
    {
        byte category = 0;

        if (group < 9 || group == 9)
        {
            category = 4;
        }
        else if (group < 34)
        {
            switch (group)
            {
                case 18:
                case 13:
                case 11:
                case 10:
                case 22:
                    category = 3;
                    break;

                case 23:
                    category = 1;
                    break;

                default:
                    category = 2;
                    break;
            }
        }
        return category;
    }

    /**
     * Below 11 or from 24, a negative stat locks it. For 11..23 it is locked only when its 5-bit
     * total is 0 and the index appears at a position divisible by 4 in game.skillGroups.
     */
    public boolean isLocked(final int index)
    {
        final int value = game.stat(index);

        if (index < 11 || index >= 24)
        {
            if (value < 0)
            {
                return true;
            }
        }
        else
        {
            if (lowBits(value) == 0)
            {
                for (int i = 0; i < game.skillGroups.length; i += 4)
                {
                    if (index == game.skillGroups[i])
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cost of the next level from the 5-wide lookup table: the row is the next level and the
     * column the category. A locked stat takes its row from stat 51. -1 means the next level would
     * pass maxOf. Example: total 7 in category 2 reads shortTable[8 * 5 + 2].
     */
    public int levelCost(final int index)
    {
        final byte category = categoryOf(index);
        int value;
        int tableIndex;

        if (isLocked(index))
        {
            value = game.stat(51);
            tableIndex = value * 5 + category;
            value = game.shortTable[tableIndex];
        }
        else
        {
            // Stats 9 and 10 take their level from the improvement row statModifiers[1] rather
            // than from the 5-bit total.
            if (index == 9 || index == 10)
            {
                value = game.statModifiers[1][index] + 1;
            }
            else
            {
                value = lowBits(game.stat(index)) + 1;
            }
            if (value > maxOf(index))
            {
                value = -1;
            }
            else
            {
                // Caps the row at 31, so the table index stays at most 31 * 5 + 4 = 159.
                if (value >= 32)
                {
                    value = 31;
                }
                value = game.shortTable[value * 5 + category];
            }
        }
        return value;
    }

    /**
     * Upper bound on a stat's level. Base stats 0..8 may reach 1.5 times their base value, at most
     * 21: base 12 gives 18, and base 15 gives 22, capped to 21. Stat 9 takes half of stat 6
     * rounded up, stat 10 twice stat 6, stats 11..23 the larger of stats 5 and 7, and 24 and above
     * the highest of the three stats listed in statTable at (index - 24) * 3.
     */
    public int maxOf(final int index)
    {
        int maxValue = 0;

        if (index < 9)
        {
            maxValue = game.baseStat(index) * 3 / 2;
            maxValue = Math.min(maxValue, 21);
        }
        else
        {
            if (index == 9)
            {
                maxValue = (game.stat(6) + 1) / 2;
            }
            else
            {
                if (index == 10)
                {
                    maxValue = game.stat(6) * 2;
                }
                else
                {
                    if (index < 24)
                    {
                        maxValue = Math.max(game.stat(5),
                                            game.stat(7));
                    }
                    else
                    {
                        final int base = (index - 24) * 3;

                        for (int statIndex = 0; statIndex < 3; statIndex++)
                        {
                            maxValue = Math.max(game.stat((int)game.statTable[base + statIndex]),
                                                maxValue);
                        }
                    }
                }
            }
        }
        return maxValue;
    }

    /**
     * Applies a code recorded by drawStats or writeItems, and first pays its cost from
     * improvementPoints. Codes below 11 and 23..47 raise statModifiers[1] by one. Codes 11..22
     * raise the first part of a stat and 59..70 its second part; the pair is repacked with combine
     * and stored as the difference from the base value. Codes from 96 buy item code % 48 at its
     * table cost and set that item's flag.
     */
    public void applyChange(final short code)
    {
        if (code < 11 || code >= 23 && code < 48)
        {
            game.improvementPoints -= levelCost(code);
            game.statModifiers[1][code]++;
        }
        else if (code < 96)
        {
            // b1 is 1 for the second-part codes 48..95 and 0 below, so exactly one of the two
            // parts grows. Example: total 10 with offset 1 has parts 4 and 6; code 11 gives
            // combine(5, 6).
            final byte b1 = (byte)(code / 48);
            final byte b2 = (byte)(1 - b1);
            final short index = (short)(code % 48);
            final int value = game.stat((int)index);
            final byte count1 = (byte)(b2 + highPart(value));
            final byte count2 = (byte)(b1 + lowPart(value));
            game.improvementPoints -= levelCost(index);
            game.statModifiers[1][index] = (byte)(combine(count1, count2) -
                                              game.baseStat(index));
        }
        else
        {
            final short index = (short)(code % 48);

            game.improvementPoints -= readShortAt(index);
            game.setFlag(0 + index, true);
        }
    }

    /**
     * Calls writeRange with (9, 2), then with (48, 4) outside editing only, then with (0, 9), each
     * followed by a new line except the last.
     */
    public void writeHeader(final boolean editing)
    {
        script.writeRange(9, 2, false, editing);
        script.newLine();

        if (!editing)
        {
            script.writeRange(48, 4, false, false);
            script.newLine();
        }
        script.writeRange(0, 9, false, editing);
    }

    /**
     * Lists stats 11..22 with their two parts from highPart and lowPart, and stat 23 with its
     * total only. In editing mode the number shown is the next level's cost. A part is selectable
     * only when that cost is affordable and the part is less than the other part plus 5, so a
     * raise never leaves one part more than 5 above the other. Example: parts 4 and 6 allow both
     * raises; parts 9 and 3 allow only the second.
     */
    public void drawStats(final boolean editing)
    {
        int value;
        boolean hasBonus;
        int statValue;

        for (byte j = 11; j < 24; j++)
        {
            value = levelCost(j);
            // A levelCost of -1, meaning past maxOf, is never affordable.
            hasBonus = (value <= game.improvementPoints && value >= 0);

            final int paramValue = game.stat((int)j);
            final byte high = highPart(paramValue);
            final byte low = lowPart(paramValue);

            if (editing)
            {
                statValue = value;
            }
            else
            {
                statValue = lowBits(paramValue);
            }
            script.writeFormatted(game.text(j), statValue);

            script.breakLine();

            if (j < 23)
            {
                // The first part is recorded under code j and the second under j + 48, which
                // applyChange tells apart by dividing by 48.
                if (editing && hasBonus && high < low + 5)
                {
                    script.recordSegment((short)j);
                }
                script.writeBytes(dataTables[7]);
                script.writeInt((int)high);
                script.breakLine();

                if (editing && hasBonus && low < high + 5)
                {
                    script.recordSegment((short)(j + 48));
                }
                script.writeBytes(dataTables[8]);
                script.writeInt((int)low);
            }
            else
            {
                if (editing && hasBonus)
                {
                    script.recordSegment((short)j);
                }
                script.writeBytes(dataTables[7]);
                script.writeInt((int)lowBits(paramValue));
            }
            script.markSegment((byte)2);
        }
    }

    public void drawMenuBar(final boolean editing)
    {
        script.writeRange(24, 24, true, editing);
    }

    public void drawReturn(final byte mode)
    {
        script.reset();
        script.writeRange(52, 4, false, false);
        script.runSelectionLoop(0, null, mode);
    }

    /**
     * Each headerTable row is 7 bytes: name at 0, cost at 1..2, and two requirement pairs at 3..4
     * and 5..6. A pair with a negative stat id requires the item indexed by the second byte,
     * unless that byte is negative too. Otherwise the stat must reach the second byte.
     */
    public boolean checkRequirements(final short index, final boolean showText)
    {
        byte type;
        byte statId;
        boolean satisfied = true;

        final int scriptOffset = index * 7;

        // With showText, the method first calls itself without text to learn whether any pair
        // fails, so the lead-in from table 9 appears only then. The loop then lists every failed
        // pair; without text it stops at the first.
        if (showText && !checkRequirements(index, false))
        {
            script.writeBytesAndBreak(dataTables[9]);
        }
        for (int i = 3; i < 7; i += 2)
        {
            statId = game.headerTable[scriptOffset + i];
            type = game.headerTable[scriptOffset + i + 1];
            if (statId < 0)
            {
                if (type >= 0 && !game.hasFlag(0 + type))
                {
                    satisfied = false;
                    if (!showText)
                    {
                        break;
                    }
                    // The missing item is named by the name byte of its own 7-byte row.
                    script.writeEncoded(game.headerTable[type * 7]);
                    script.newLine();
                }
            }
            else if (game.stat((int)statId) < type)
            {
                satisfied = false;
                if (!showText)
                {
                    break;
                }
                // A stat shortfall is written as the stat's name, then the required value.
                script.writeEncoded(statId);
                script.breakLine();
                script.writeInt((int)type);
                script.newLine();
            }
        }
        if (showText)
        {
            script.newLine();
        }
        return satisfied;
    }

    /**
     * Builds a big-endian signed 16-bit cost from bytes 1 and 2 of the 7-byte row. The low byte is
     * masked so that it adds 0..255. Example: bytes 1 and 44 give 256 + 44 = 300.
     */
    public short readShortAt(final short index)
    {
        return (short)(game.headerTable[index * 7 + 1] << 8 |
                       game.headerTable[index * 7 + 2] & 0xff);
    }

    /**
     * Walks items 0..8 and lists the unowned ones when editing and the owned ones otherwise
     * (editing XOR owned). An unowned item is selectable, under code i + 96, only when its
     * requirements hold and its cost fits improvementPoints. Every item listed in editing mode
     * shows its cost and any unmet requirements.
     */
    public void writeItems(final boolean editing)
    {
        short points = 0;

        for (short i = 0; i < 9; i++)
        {
            if (editing ^ game.hasFlag(0 + i))
            {
                if (editing)
                {
                    points = readShortAt(i);
                    if (checkRequirements(i, false) &&
                        points <= game.improvementPoints)
                    {
                        script.recordSegment((short)(i + 96));
                        script.breakLine();
                    }
                }
                if (editing)
                {
                    script.writeFormatted(game.text(game.headerTable[i *
                                     7]), points);
                    checkRequirements(i, true);
                }
                else
                {
                    script.writeEncoded(game.headerTable[i *
                                      7]);
                    script.newLine();
                }
            }
        }
    }

    /**
     * Fills statBytes with computeCombatValues and writes its fields. Byte 8 is split as
     * resolveCombat splits it, into bits 5..7 and bits 0..4; for example, 0x45 shows 2 and 5. The
     * last value is computeSkill of byte 8 of the slot-0 item, or 3 when the slot is empty. The
     * result of the selection loop is returned so the caller can use it as the mode for its list.
     */
    public byte drawCharacterSheet(final byte mode)
    {
        script.reset();
        game.computeCombatValues(statBytes);
        final byte x = statBytes[8];
        final int bonus = x >> 5 & 7;
        final int attack = x & 0x1f;
        byte[] items;

        script.writeBytes(dataTables[10]);
        script.writeInt((int)statBytes[3]);
        script.writeBytes(dataTables[11]);
        script.writeInt((int)statBytes[4]);
        script.writeBytes(dataTables[12]);
        script.writeInt((int)statBytes[2]);
        script.writeChar(' ');
        script.markSegment((byte)1);
        script.writeBytes(dataTables[13]);
        script.writeInt(bonus);
        script.writeBytes(dataTables[14]);
        script.writeInt(attack);
        script.writeBytes(dataTables[15]);
        script.writeInt((int)statBytes[6]);
        script.writeBytes(dataTables[16]);
        items = game.equippedItem((byte)0);
        script.writeInt((int)computeSkill(items != null
                                              ? items[8]
                                              : (byte) -1, false));
        script.writeChar(' ');
        script.markSegment((byte)1);
        return (byte)script.runSelectionLoop(2, null, mode);
    }

    /**
     * Lists the 20 inventory slots whose item type, byte 0, equals filterType, using the slot
     * number as segment id when showValue is set. highlightSelected puts table 17 before
     * equippedIndex and table 18 before the others. Type 4 also appends the game's status.
     */
    public void drawCardList(final int equippedIndex, final int filterType,
                             final boolean showValue, final boolean highlightSelected)
    {
        byte[] entry;

        for (byte i = 0; i < 20; i++)
        {
            entry = game.item(i);
            if (entry != null && entry[0] == filterType)
            {
                if (showValue)
                {
                    script.recordSegment((short)i);
                }
                if (highlightSelected)
                {
                    script.writeBytes(i ==
                                  equippedIndex
                                  ? dataTables[17]
                                  : dataTables[18]);
                }
                script.writeEncoded(entry[1]);
                script.newLine();
            }
        }

        if (filterType == 4)
        {
            game.appendStatus(script);
        }
    }

    /**
     * Makes the player remove bonus items. Each pass lists the inventory slots other than
     * equipped[0] under ids 0..19 and the pending items under 20 and up, and every nonnegative
     * choice removes one. A negative choice removes nothing, so the passes repeat until bonus
     * items are gone.
     */
    public void processSlots(final int bonus)
    {
        byte statIndex;
        byte rangeType = -1;
        int removed = 0;
        int index;

        rangeType = script.layoutBlock(dataTables[19]);
        while (removed < bonus)
        {
            script.reset();
            for (statIndex = 0; statIndex < 20; statIndex++)
            {
                if (game.inventory[statIndex] >= 0 &&
                        statIndex != game.equipped[0])
                {
                    script.startSegment((short)statIndex,
                                     game.text(game.item(statIndex)[1]));
                }
            }
            script.newLine();
            for (statIndex = 0; statIndex < game.pendingItemCount; statIndex++)
            {
                if (game.pendingItems[statIndex] >= 0)
                {
                    script.startSegment((short)(statIndex + 20),
                                     game.text(game.items[game.pendingItems[statIndex]][1]));
                }
            }
            index = script.runSelectionLoop(1, null, rangeType);
            if (index >= 0)
            {
                if (index < 20)
                {
                    game.removeItem((byte)index);
                }
                else
                {
                    // Pending entries are cleared to -1 rather than compacted, so the listing loop
                    // above skips them.
                    game.pendingItems[index - 20] = -1;
                }
                removed++;
            }
        }
    }

    /**
     * The outer loop picks a page from tableRecords. The inner loop redraws that page after each
     * applied change, so costs and selectability refresh, until a negative choice. In editing mode
     * the remaining improvementPoints are shown first, and that loop's result becomes the mode for
     * the list.
     */
    public void runValuesMenu(final byte[] state, final boolean editing)
    {
        short index;
        byte priority;
        byte mode;
        short changeCode;
        final byte[] parameters = new byte[2];

        final byte[] matchModes = new byte[2];

        while ((index = script.layoutWithSegments(state, tableRecords, parameters,
                                    keyCodes)) >= 0)
        {
            priority = script.layoutBlock(tableRecords[index]);
            matchModes[0] = 0;
            // Zeroed on each new page and kept across redraws, so whatever runSelectionLoop stores
            // there carries over while the page stays open.
            matchModes[1] = 0;
            do
            {
                if (editing)
                {
                    script.reset();
                    script.writeFormatted(dataTables[20],
                                     game.improvementPoints);
                    mode = (byte)script.runSelectionLoop(2, null, priority);
                }
                else
                {
                    mode = priority;
                }
                script.reset();
                if (editing)
                {
                    script.startSegment((short) -2, keyCodes);
                }
                switch (index)
                {
                    case 0:
                        writeHeader(editing);
                        break;

                    case 1:
                        drawStats(editing);
                        break;

                    case 2:
                        drawMenuBar(editing);
                        break;

                    case 3:
                        writeItems(editing);
                        break;

                    default:
                        break;
                }
                changeCode = script.runSelectionLoop(1, matchModes, mode);

                if (changeCode >= 0)
                {
                    applyChange(changeCode);
                }
            }
            while (changeCode >= 0);
        }
    }

    /**
     * Pages 0..2 choose the item equipped in that slot: choosing the equipped one clears the slot,
     * and choosing another equips it. Page 3 uses an item of type 3 by adding its byte 2 to stat 9
     * through addModifier. Page 4 lists type-4 items without making them selectable.
     */
    public void runEquipmentMenu(final byte[] data)
    {
        short selected;
        short selectedIdx;
        byte priority;
        final byte[] callbackParams = new byte[2];
        final byte[] filteredParams = new byte[2];

        while ((selected = script.layoutWithSegments(data, itemRecords,
                                       callbackParams, keyCodes)) >= 0)
        {
            priority = script.layoutBlock(itemRecords[selected]);
            filteredParams[0] = 0;
            filteredParams[1] = 0;
            do
            {
                byte interactionType = priority;

                // On pages 0..2 the character sheet is shown first, and its result becomes the
                // mode for the list below it.
                if (selected <= 2)
                {
                    interactionType =
                        drawCharacterSheet(priority);
                }
                script.reset();
                script.startSegment((short) -2, keyCodes);
                final int scriptType;

                switch (selected)
                {
                    case 0:
                    case 1:
                    case 2:
                        scriptType =
                            game.equipped[selected];
                        drawCardList(scriptType, selected, true, true);
                        break;

                    case 3:
                        drawCardList(-1, 3, true, false);
                        break;

                    case 4:
                        drawCardList(-1, 4, false, false);
                        break;

                    default:
                        break;
                }
                selectedIdx =
                    script.runSelectionLoop(1, filteredParams, interactionType);
                if (selectedIdx >= 0)
                {
                    switch (selected)
                    {
                        case 0:
                        case 1:
                        case 2:
                            if (selectedIdx == game.equipped[selected])
                            {
                                game.equipped[selected] = -1;
                            }
                            else
                            {
                                game.equipped[selected]
                                    = (byte)selectedIdx;
                            }
                            break;

                        case 3:
                            final int oldDpCapacity = game.stat(9);

                            game.addModifier(0, 9,
                                               game.items[game.inventory[selectedIdx]][2]);
                            final int newDpCapacity =
                                game.stat(9);
                            // The item is consumed only when stat 9 actually changed, so an item
                            // that changes nothing stays in the inventory.
                            if (oldDpCapacity != newDpCapacity)
                            {
                                game.inventory[selectedIdx] = -1;
                                // Zeroed after an item is consumed, because the list it belongs to
                                // has changed.
                                filteredParams[0] = 0;
                                filteredParams[1] = 0;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            while (selectedIdx >= 0);
        }
    }

    /**
     * One toggle, game flag 11, marked with table 17 when set. runTurn and runCombat pass this
     * flag as the fast setting of the d20 animations.
     */
    public void runOptionsMenu(final byte modeIndex)
    {
        final byte[] callbackParams = new byte[2];
        short selected;

        do
        {
            script.reset();
            script.recordSegment((short)0);
            script.writeBytes(game.hasFlag(11) ? dataTables[17] : dataTables[18]);
            script.writeBytesAndBreak(dataTables[21]);
            script.startSegment((short) -2, keyCodes);
            selected = script.runSelectionLoop(1, callbackParams, modeIndex);
            if (selected >= 0)
            {
                switch (selected)
                {
                    case 0:
                        game.setFlag(11, !game.hasFlag(11));
                        break;

                    default:
                        break;
                }
            }
        }
        while (selected >= 0);
    }

    /**
     * 6 leaves when loadGame succeeds, 7 resets the save and leaves, and 8 exits.
     */
    public void runMainMenu()
    {
        try
        {
            short group = 0;
            final byte[] callbackParams = new byte[2];

            // The back soft key is shown while the menu is open. A negative group ends the loop
            // and removes the key; an exception also leaves, but keeps the key.
            addCommand(backCommand);
            while (group >= 0)
            {
                group = script.layoutWithSegments(dataTables[22], ruleRecords,
                                    callbackParams,
                                    dataTables[23]);
                if (group < 0)
                {
                    continue;
                }
                switch (group)
                {
                    case 0:
                        game.showCharacter(script,
                                          script.layoutBlock(ruleRecords[group]));
                        break;

                    case 1:
                    case 4:
                        // Page 4 opens the same screen as page 1 in editing mode.
                        runValuesMenu(ruleRecords[group], group == 4);
                        break;

                    case 2:
                        runEquipmentMenu(ruleRecords[group]);
                        break;

                    case 3:
                        drawReturn(script.layoutBlock(ruleRecords[group]));
                        break;

                    case 5:
                        runOptionsMenu(script.layoutBlock(ruleRecords[group]));
                        break;

                    case 6:
                        if (game.loadGame(script))
                        {
                            group = -1;
                        }
                        break;

                    case 7:
                        game.reset();
                        group = -1;
                        break;

                    case 8:
                        game.exit();
                        break;

                    default:
                        break;
                }
            }

            removeCommand(backCommand);
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Counts two displayed numbers one step at a time toward their end values, redrawing and
     * pausing at each step. The whole animation stops once a side drawn without a sign is at 0 or
     * below, so only signed sides can pass through zero. Example: left 5 to 2 and right 10 to 13
     * take three steps.
     */
    public void animateBars(final boolean leftInvert, int leftValue,
                            final int leftEnd, final int leftX, final int leftY,
                            final boolean rightInvert, int rightValue,
                            final int rightEnd, final int rightX, final int rightY)
    {
        drawSignedNumber(leftX, leftY, false, leftInvert, leftValue);
        drawSignedNumber(rightX, rightY, false, rightInvert, rightValue);
        repaint();
        serviceRepaints();
        game.pauseBriefly();
        while ((leftValue != leftEnd || rightValue != rightEnd) &&
                (leftValue > 0 || leftInvert) && (rightValue > 0 || rightInvert))
        {
            resetClip();
            areaGraphics.setColor(0xffffff);
            if (leftValue != leftEnd)
            {
                // A signed number is 18 px wide and an unsigned one 12 px; a side that has already
                // reached its end is not cleared.
                fillArea(leftX, leftY, leftInvert
                         ? 18
                         : 12, 12,
                         0xffffff);
            }
            if (rightValue != rightEnd)
            {
                fillArea(rightX, rightY, rightInvert
                         ? 18
                         : 12, 12,
                         0xffffff);
            }
            repaint();
            serviceRepaints();
            game.pauseBriefly();
            if (leftValue > leftEnd)
            {
                leftValue--;
            }
            if (leftValue < leftEnd)
            {
                leftValue++;
            }
            if (rightValue > rightEnd)
            {
                rightValue--;
            }
            if (rightValue < rightEnd)
            {
                rightValue++;
            }
            drawSignedNumber(leftX, leftY, false, leftInvert, leftValue);
            drawSignedNumber(rightX, rightY, false, rightInvert,
                             rightValue);
            repaint();
            serviceRepaints();
            game.pauseBriefly();
        }
    }

    /**
     * Starts from byte 3 of the item in slot 1, or from 0 when the slot is empty. It lowers the
     * value by one for each of three conditions and floors it at 0: flag 4 without flag 5 when
     * that item is the first type-1 item in the template list, flag 5, and flag 6. Example: byte 3
     * = 2 with flags 5 and 6 gives 0. With extraOnly set, byte 3 of every other type-1 item is
     * added after the floor.
     */
    public byte computeBonus(final boolean extraOnly)
    {
        byte i;
        byte j;
        byte value = 0;
        short offset;

        final byte[] itemData = game.equippedItem((byte)1);

        if (itemData != null)
        {
            value = itemData[3];
            if (game.hasFlag(4) && !game.hasFlag(5))
            {
                i = -1;
                for (j = 0; j < 20; j++)
                {
                    // The template's item list is 20 bytes starting at templateIndex * 72 + 52.
                    offset = (short)(game.templateIndex * 72 + 4 + 48 + j);
                    final byte scriptIndex = game.templates[offset];

                    if (scriptIndex >= 0 && game.items[scriptIndex][0] == 1)
                    {
                        i = scriptIndex;
                        break;
                    }
                }
                if (i == game.inventory[game.equipped[1]])
                {
                    value--;
                }
            }
            if (game.hasFlag(5))
            {
                value--;
            }
            if (game.hasFlag(6))
            {
                value--;
            }
            if (value < 0)
            {
                value = 0;
            }
        }
        if (extraOnly)
        {
            for (i = 0; i < 20; i++)
            {
                if (i != game.equipped[1])
                {
                    final byte[] entry = game.item(i);

                    if (entry != null && entry[0] == 1)
                    {
                        value += entry[3];
                    }
                }
            }
        }
        return value;
    }

    /**
     * A negative index yields 3. For 11..38 the statData entry is added to the bonus when
     * negative and multiplies it otherwise, floored at 0: bonus 2 with -1 gives 1, and with 3
     * gives 6. Other indexes yield 0.
     */
    public byte computeSkill(final byte index, final boolean extraOnly)
    {
        byte result = 0;
        byte b2;
        byte bonus;

        if (index < 0)
        {
            result = 3;
        }
        else if (index >= 11 && index < 39)
        {
            b2 = game.statData[index - 11];
            bonus = computeBonus(extraOnly);
            if (b2 < 0)
            {
                result = (byte)(bonus + b2);
            }
            else
            {
                result = (byte)(bonus * b2);
            }
            if (result < 0)
            {
                result = 0;
            }
        }
        return result;
    }

    /**
     * The low 5 bits hold a total from 0 to 31.
     */
    public static byte lowBits(final int value)
    {
        return (byte)(value & 0x1f);
    }

    /**
     * Packs two parts into a total in the low 5 bits and an offset in bits 5..7, so that highPart
     * and lowPart give them back. Example: combine(5, 6) gives 11 | 2 << 5 = 75; highPart(75) is
     * (11 - 4) / 2 + 2 = 5 and lowPart(75) is 6.
     */
    public static byte combine(final byte high, final byte low)
    {
        int i = high + low;
        final int j = Math.max((i - 4) / 2, 0);

        i |= high - j << 5;
        return (byte)(i & 0xff);
    }

    /**
     * The first part is half of the total above 4, rounded toward zero and never negative, plus
     * the stored offset. Example: total 10 with offset 1 gives 3 + 1 = 4.
     */
    public static byte highPart(final int value)
    {
        final byte b1 = lowBits(value);
        final int offset = value >> 5 & 7;

        return (byte)(Math.max((b1 - 4) / 2, 0) + offset);
    }

    /**
     * The second part is whatever is left of the 5-bit total after highPart.
     */
    public static byte lowPart(final int value)
    {
        final byte b1 = highPart(value);

        return (byte)(lowBits(value) - b1);
    }

    public void drawSlots(final int profileIdx)
    {
        // Draws the four column headers from charRecords 0..3 at columnX, with profileIdx as the y
        // in pixels.
        for (int i = 0; i < 4; i++)
        {
            drawBytesAt(columnX[i], profileIdx, charRecords[i]);
        }
    }

    /**
     * Name, then offsets 3, 4, 6 and 5 in columns 0..3. The player row's name comes from
     * characterName.
     */
    public void drawEntry(final int startX, final int row, final byte[] statModifiers,
                          final int combatantIndex)
    {
        final int offset = combatantIndex * 12;

        if (combatantIndex == 0)
        {
            drawBytesAt(startX, row, game.characterName);
        }
        else
        {
            drawBytesAt(startX, row, game.text(statModifiers[offset + 0]));
        }
        drawSignedNumber(columnX[0], row, false, false, statModifiers[offset + 3]);
        drawSignedNumber(columnX[1], row, false, false, statModifiers[offset + 4]);
        drawSignedNumber(columnX[2], row, false, false, statModifiers[offset + 6]);
        drawSignedNumber(columnX[3], row, false, false, statModifiers[offset + 5]);
    }

    /**
     * Shows the target max - value inverted in column 0 of the attacker row (y 12), and rolls the
     * d20 on the left token. The attack succeeds when roll + value ≤ max. Example: max 12 and
     * value 2 succeed on rolls of 1 to 10.
     */
    public boolean rollAttack(final int max, final int value, final boolean fast)
    {
        drawSignedNumber(columnX[0], 12, true, false, max - value);

        return animateToken(0, 38, fast) + value <= max;
    }

    /**
     * The target shown in column 1 of the defender row (y 24) is floored at 0 for display only.
     * The roll uses the right token, and defence succeeds when roll + value ≤ max.
     */
    public boolean rollDefence(final int max, final int value, final boolean fast)
    {
        drawSignedNumber(columnX[1], 24, true, false,
                         Math.max(max - value, 0));

        return animateToken(areaWidth - tokenIcon.getWidth(), 38, fast) +
               value <= max;
    }

    /**
     * Rolls and shows a damage line, then takes the result from input4 and returns what is left,
     * which may be negative. input1 holds the dice count in bits 5..7 and a bonus in bits 0..4.
     * input2 is added, retry triples the sum, adjust halves it with integer division, and input3
     * is subtracted with a floor at 0. Example: 0x43 (2 dice, bonus 3) rolling 4 and 5, with
     * input2 1 and input3 4, gives 9; input4 20 returns 11.
     */
    public byte resolveCombat(final byte input1, final byte input2, final byte input3,
                              byte input4, final int row, final boolean adjust,
                              final boolean retry) throws InterruptedException
    {
        int value = 0;
        final int diceCount = input1 >>> 5 & 7;
        final int bonus = input1 & 0x1f;
        int currentX;
        int nextX;

        fillArea(tokenIcon.getWidth(), 36, areaWidth -
                 tokenIcon.getWidth() * 2, 24, 0xffffff);
        if (!adjust)
        {
            drawCenteredBytes(36, dataTables[24]);
        }
        for (int i = 0; i < diceCount; i++)
        {
            // Dice are spread evenly across the area: with width 162 and two dice they sit at x 48
            // and 102.
            final int dieValue = animateValue(areaWidth * (i + 1) /
                                              (diceCount + 1) - 6, 48, true);

            value += dieValue;
        }
        repaint();
        currentX = drawSignedNumber(1, row, true, false, value);
        if (bonus > 0)
        {
            currentX = drawSignedNumber(currentX, row, false, true, bonus);
            value += bonus;
        }

        if (input2 != 0)
        {
            currentX = drawSignedNumber(currentX, row, false, true, input2);
            value += input2;
        }
        currentX = drawBytesAt(currentX, row, dataTables[25]);
        nextX = drawSignedNumber(currentX, row, false, false, value);

        if (retry)
        {
            final int multiplier = 3;
            int newCurrentX = drawBytesAt(nextX, row, dataTables[26]);
            int newNextX = drawSignedNumber(newCurrentX, row, false, false,
                                            multiplier);

            value *= multiplier;
            newCurrentX = drawBytesAt(newNextX, row, dataTables[25]);
            newNextX = drawSignedNumber(newCurrentX, row, false, false,
                                        value);
            currentX = newCurrentX;
            nextX = newNextX;
        }
        if (adjust)
        {
            final int divisor = 2;
            final int newNextX = drawBytesAt(nextX, row, dataTables[27]);

            nextX = drawSignedNumber(newNextX, row, false, false, divisor);
            value /= divisor;
            currentX = drawBytesAt(nextX, row, dataTables[25]);
            nextX =
                drawSignedNumber(currentX, row, false, false, value);
        }
        currentX = drawBytesAt(nextX, row, dataTables[28]);
        if (input3 > 0)
        {
            currentX = drawBytesAt(
                           drawSignedNumber(currentX, row, false, true, -input3),
                           row, dataTables[29]);
            value -= input3;
            if (value < 0)
            {
                value = 0;
            }
        }
        final int labelX = drawBytesAt(currentX, row, dataTables[25]);

        currentX = drawSignedNumber(labelX, row, false, false, value);
        currentX = drawBytesAt(currentX, row, dataTables[30]);
        repaint();
        game.pause();
        if (value > 0)
        {
            // The bar animation counts the target's value, shown in column 3, down by the damage.
            // Its row is y 12 when adjust is set and y 24 otherwise.
            animateBars(false, value, value, labelX, row, false,
                        input4, input4 - value, columnX[3],
                        12 * (adjust
                              ? 1
                              : 2));
            input4 -= value;
        }
        return input4;
    }

    /**
     * Smallest amount allowed for a fight option: 1 for options 1 and 2, 8 for option 3, 0
     * otherwise.
     */
    public int minFor(final short variant)
    {
        final int minValue;
        switch (variant)
        {
            case 1:
            case 2:
                minValue = 1;
                break;

            case 3:
                minValue = 8;
                break;

            default:
                minValue = 0;
                break;
        }
        return minValue;
    }

    /**
     * Largest amount for a fight option, where param1 is the attack value minus 1 and param2 the
     * weapon skill. Option 1 takes the smaller of the two and option 2 param1. Option 3 takes the
     * smaller of the two with flag 0 set, or of param1 and 8 without it. Example: attack 10 and
     * skill 6 allow option 1 from 1 to 6, and option 3 without flag 0 only exactly 8.
     */
    public int limitFor(final short variant, final int param1, final int param2)
    {
        final int limitValue;
        switch (variant)
        {
            case 1:
                limitValue = Math.min(param1, param2);
                break;

            case 2:
                limitValue = param1;
                break;

            case 3:
                if (game.hasFlag(0))
                {
                    limitValue = Math.min(param1, param2);
                }
                else
                {
                    limitValue = Math.min(param1, 8);
                }
                break;

            default:
                limitValue = 0;
                break;
        }
        return limitValue;
    }

    /**
     * One attack by row player against row minRow; the player picks an option and an amount when
     * row 0 is attacking. The attack roll comes first, then the defence roll unless fast is set or
     * the defender already has its offset-11 mark. A hit that is not defended deals damage. A
     * defended hit can instead hurt an unarmed attacker and may trigger a second roll from offset
     * 7.
     */
    public void runTurn(final byte[] stats, final int player, final int minRow,
                        final boolean fast) throws InterruptedException
    {
        int value;
        final int playerOffset = player * 12;
        final int minOffset = minRow * 12;
        byte toHit1 = 0;
        byte toHit2 = 0;
        byte dmg = 0;

        drawArea();
        drawSlots(0);
        drawEntry(0, 12, stats, player);
        drawEntry(0, 24, stats, minRow);

        value = 0;

        boolean unarmed = false;
        short playerChoice = 0;

        if (player == 0)
        {
            final byte[] extraData = game.equippedItem((byte)0);

            // Unarmed means the player has nothing in slot 0; it matters only when a defence
            // succeeds.
            unarmed = extraData == null;

            final int baseParam = stats[3] - 1;
            final byte secondSkillStat = extraData != null
                                         ? lowBits(game.stat((int)extraData[8]))
                                         : (byte)0;

            script.reset();
            // Option 0 is always offered. The others need flag row - 1, a slot-0 item (except
            // option 2), and a minimum from minFor that does not exceed limitFor.
            for (short rowType2 = 0; rowType2 < bonusRecords.length; rowType2++)
            {
                if (rowType2 == 0 ||
                        (rowType2 == 2 || extraData != null) &&
                        game.hasFlag(rowType2 - 1) &&
                        minFor(rowType2) <= limitFor(rowType2, baseParam, secondSkillStat))
                {
                    script.startSegment(rowType2, bonusRecords[rowType2]);
                }
            }
            playerChoice = script.runSelectionLoop(1, null, (byte)3);
            script.reset();
            script.runSelectionLoop(2, null, (byte)3);
            if (playerChoice > 0)
            {
                value = pickValue(bonusRecords[playerChoice], (byte)3, minFor(
                                      playerChoice), limitFor(playerChoice, baseParam, secondSkillStat));
                script.runSelectionLoop(2, null, (byte)3);
            }
            // Option 1 adds the amount to the attack roll and to the damage. Option 2 adds it to
            // the attack and to the defender's roll. Option 3 adds it to the attack, sets the
            // damage bonus to the amount minus 8 and triples the damage through resolveCombat's
            // retry.
            switch (playerChoice)
            {
                case 1:
                    toHit1 += value;
                    dmg += value;
                    break;

                case 2:
                    toHit1 += value;
                    toHit2 += value;
                    break;

                case 3:
                    toHit1 += value;
                    dmg = (byte)(value -
                                 8);
                    break;

                default:
                    break;
            }
        }
        // A modifier carried at offset 9 from an earlier defended attack is added once to each
        // side's roll and then cleared.
        toHit1 += stats[playerOffset +
                        9];
        stats[playerOffset + 9] = 0;
        toHit2 += stats[minOffset +
                        9];
        stats[minOffset + 9] = 0;
        if (playerChoice > 0)
        {
            int x;
            int y;

            x = tokenIcon.getWidth() + 2;
            y = 36;
            x = drawBytesAt(x, y, bonusRecords[playerChoice]);
            x = drawBytesAt(x, y, dataTables[31]);
            drawNumber(x, y, value);
        }

        final int resultLine = 6;

        if (rollAttack(stats[playerOffset +
                            3], toHit1, game.hasFlag(11)))
        {
            // With fast set, or with the defender already marked at offset 11 this round, the
            // defence roll is skipped and the hit goes straight to damage.
            if (!fast && stats[minOffset +
                               11] == 0 &&
                    rollDefence(stats[minOffset + 4],
                                   toHit2, game.hasFlag(11)))
            {
                drawCenteredBytes(48,
                                  dataTables[32]);
                switch (playerChoice)
                {
                    case 1:
                    case 2:
                        // After a defended hit, the amount of option 1 or 2 stays at offset 9 as a
                        // modifier on that attacker's next roll.
                        stats[playerOffset + 9] = (byte)value;
                        break;

                    default:
                        break;
                }
                // A defended hit by an unarmed attacker hurts the attacker, using the defender's
                // offset 8, halved, unless the defender's offset 1 is -1.
                if (unarmed && stats[minOffset + 1] != -1)
                {
                    stats[playerOffset + 5] =
                        resolveCombat(stats[
                                          minOffset + 8], (byte)0, (byte)0,
                                      stats[playerOffset + 5], resultLine * 12,
                                      true, false);
                }
                // When both low bits of the attacker's offset 7 are set and the defender's offset
                // 10 is 0, a second roll against offset 7 >> 2 can set offset 10, which runCombat
                // later drains from the player's offset 5.
                if ((stats[
                            playerOffset +
                            7] &
                        3) == 3 &&
                        stats[minOffset + 10] ==
                        0)
                {
                    repaint();
                    game.pause();
                    fillArea(0, 36, areaWidth, areaHeight,
                             0xffffff);
                    drawCenteredBytes(36,
                                      dataTables[33]);
                    if (rollAttack(stats[playerOffset +
                                        7] >> 2, 0, game.hasFlag(11)))
                    {
                        drawCenteredBytes(48,
                                          dataTables[34]);
                        stats[minOffset + 10] = 1;
                    }
                    else
                    {
                        drawBytesAt(tokenIcon.getWidth() + 2, 48,
                                    dataTables[35]);
                    }
                }
            }
            else
            {
                // Damage from the attacker's offset 8 plus the option bonus, less the defender's
                // offset 6, comes off the defender's offset 5.
                stats[minOffset + 5] = resolveCombat(stats[
                                                         playerOffset +
                                                         8], dmg,
                                                     stats[minOffset +
                                                           6], stats[minOffset +
                                                                     5], resultLine * 12,
                                                     false,
                                                     playerChoice ==
                                                     3);
                if (minRow != 0 && !isActive(stats, minRow))
                {
                    script.reset();
                    script.writeEncoded(stats[minOffset + 0]);
                    script.writeBytes(dataTables[36]);
                    script.markSegment((byte)2);
                    script.runSelectionLoop(2, null, (byte)6);
                }
            }
            // Every hit marks the defender at offset 11, so later attacks in the same round skip
            // its defence.
            stats[minOffset + 11] = 1;
        }
        else
        {
            drawBytesAt(tokenIcon.getWidth() + 2, 48,
                        dataTables[35]);
            // A missed option-3 attack marks the attacker itself.
            if (playerChoice == 3)
            {
                stats[playerOffset + 11] = 1;
            }
        }
        repaint();
        game.pause();
    }

    /**
     * Draws the fight table with the player at y 12 when active and each active opponent below it
     * in initiative order. previewOnly returns the text row after the last line drawn, which
     * becomes the menu's start row. Otherwise, with two or more opponents standing, the arrows
     * move a checkbox and FIRE picks one. The chosen opponent's index is returned; with one
     * opponent it is that one, and with none it is 0.
     */
    public int pickEntry(final byte[] stats, final byte[] indices, final boolean previewOnly)
    {
        int i = 0;
        final int indent = previewOnly
                           ? 0
                           : 13;
        int yPos = 0;
        int j = 0;
        final int[] rowY = new int[indices.length];
        final byte[] rowIndex = new byte[indices.length];

        drawArea();
        drawSlots(yPos);
        if (isActive(stats, 0))
        {
            yPos += 12;
        }
        for (int k = 0; k < indices.length; k++)
        {
            if (isActive(stats, indices[k]))
            {
                if (indices[k] != 0)
                {
                    yPos += 12;
                    rowY[j] = yPos;
                    rowIndex[j] = indices[k];
                    if (!previewOnly)
                    {
                        drawCheckbox(0, yPos, false);
                    }
                    drawEntry(indent, yPos, stats, indices[k]);
                    j++;
                }
                else
                {
                    drawEntry(indent, 12, stats, indices[k]);
                }
            }
        }
        if (j > 1 && !previewOnly)
        {
            do
            {
                drawCheckbox(0, yPos = rowY[i], true);
                repaint();
                waitKey();
                drawCheckbox(0, yPos, false);
                switch (lastKey)
                {
                    case Canvas.DOWN:
                    case Canvas.RIGHT:
                        if (i < j - 1)
                        {
                            i++;
                        }
                        break;

                    case Canvas.LEFT:
                    case Canvas.UP:
                        if (i > 0)
                        {
                            i--;
                        }
                        break;

                    default:
                        break;
                }
            }
            while (lastKey != Canvas.FIRE);
        }
        if (previewOnly)
        {
            return yPos / 12 + 1;
        }
        return rowIndex[i];
    }

    /**
     * A number spinner on text row rowIndex, starting at minValue. DOWN and UP step by one within
     * minValue..maxValue, and FIRE accepts.
     */
    public int pickValue(final byte[] pattern, final byte rowIndex, final int minValue, final int maxValue)
    {
        int result = minValue;
        final int col = rowIndex * 12;

        drawBytesAt(0, col, pattern);
        do
        {
            drawSignedNumber(labelX, col, false, true, result);
            repaint();
            waitKey();
            switch (lastKey)
            {
                case Canvas.DOWN:
                    if (result <= minValue)
                    {
                        break;
                    }
                    result--;
                    break;

                case Canvas.UP:
                    if (result >= maxValue)
                    {
                        break;
                    }
                    result++;
                    break;

                default:
                    break;
            }
        }
        while (lastKey != Canvas.FIRE);
        return result;
    }

    /**
     * A combatant counts as standing while offset 5 is positive and either offset 7 is nonzero or
     * offset 5 is at least 5. Example: offset 5 = 3 with offset 7 = 0 is out.
     */
    public boolean isActive(final byte[] data, final int row)
    {
        final int rowOffset = row * 12;

        return data[rowOffset + 5] > 0 && (data[rowOffset + 7] != 0 ||
                                           data[rowOffset + 5] >= 5);
    }

    /**
     * Runs a whole fight read from the script stream. entries holds 12 bytes per combatant: the
     * player at index 0, filled by computeCombatValues, then one row per opponent. Offsets used here are 2
     * for initiative, 5 for the value whose loss puts a combatant out, 9 for a carried modifier,
     * 10 for a per-round drain and 11 for a mark cleared every round.
     */
    public void runCombat(final DataInputStream scriptStream) throws IOException
    {
        try
        {
            int i;
            int j;

            actionCount = 0;
            // The count byte excludes the player, whose row computeCombatValues fills at index 0.
            final int count =
                scriptStream.readUnsignedByte() + 1;

            entries = new byte[count * 12];

            final byte[] indices = new byte[count];

            game.computeCombatValues(entries);
            i = 12;
            j = 1;
            while (j < count)
            {
                // Each opponent reads a rule index, whose 7 extraTable bytes are copied to offsets
                // 1..7, and then its offset 0. When offset 7 is 0, offset 1 names an item and
                // offset 8 takes that item's byte 2. Otherwise offset 1 is moved to offset 8 and
                // set to -1, so the opponent drops no item.
                final byte ruleIndex = scriptStream.readByte();

                entries[i] =
                    scriptStream.readByte();
                System.arraycopy(game.extraTable, ruleIndex *
                                 7, entries, i + 1, 7);
                if (entries[i + 7] == 0)
                {
                    entries[i + 8] =
                        game.items[entries[i + 1]][2];
                }
                else
                {
                    entries[i + 8] =
                        entries[i + 1];
                    entries[i + 1] = -1;
                }
                j++;
                i += 12;
            }
            final byte combatFlags =
                scriptStream.readByte();
            // The high nibble allows taking items after the fight. The low nibble is a signed
            // distance from -8 to 7, sign-extended by shifting it up and back arithmetically.
            // Example: 0x1E allows items and gives distance -2.
            final boolean droppedAllowed =
                combatFlags >> 4 != 0;
            byte distance =
                (byte)((byte)(combatFlags << 4) >> 4);

            for (i = 0; i < count; i++)
            {
                // Initiative at offset 2 gets 1d6 before the sort.
                entries[i * 12 +
                        2] += game.rollD6();
                indices[i] = (byte)i;
            }
            // order the combatants by descending value at offset 2
            for (i = 0; i < count; i++)
            {
                for (j = i + 1; j < count; j++)
                {
                    if (entries[(indices[i] *
                                 12) +
                                2] <
                            entries[(indices[j] *
                                     12) +
                                    2])
                    {
                        final byte swap = indices[i];

                        indices[i] = indices[j];
                        indices[j] = swap;
                    }
                }
            }
            // The jump pages are read in this order: selA after all opponents fall, selB when the
            // player ends at 0 or less, fallback2 for a second way out, and abortCode for an
            // option gated by the expression that follows.
            final short selA = scriptStream.readShort();
            final short selB = scriptStream.readShort();
            final short fallback2 = scriptStream.readShort();
            final short abortCode = scriptStream.readShort();

            // Marks the gate expression so that scriptStream.reset can evaluate it again each
            // round; ByteArrayInputStream ignores the read limit given to mark.
            scriptStream.mark(0);

            int callbackArg = 0;
            byte thresholdValue;

            do
            {
                thresholdValue = 0;
                for (i = 1; i < count; i++)
                {
                    if (isActive(entries, i))
                    {
                        thresholdValue++;
                    }
                }

                // The round menu appears at distance 0, or once no opponent stands. Otherwise turns
                // run back to back with currentPage forced to -1.
                if (distance == 0 || thresholdValue == 0)
                {
                    final byte firstRow = (byte)pickEntry(entries, indices, true);

                    // The player's offset 10, set by an opponent's extra roll in runTurn, is taken
                    // from offset 5 each time the round menu is shown.
                    if (entries[10] > 0)
                    {
                        drawCenteredBytes(firstRow * 12,
                                          dataTables[37]);
                        repaint();
                        game.pause();
                        entries[5] -= entries[10];
                        drawEntry(0, 12, entries, 0);
                        repaint();
                        game.pause();
                    }
                    script.reset();

                    final int mode;

                    if (isActive(entries, 0))
                    {
                        // With all opponents down, selA is the only option. Otherwise abortCode is
                        // offered when it is set and its expression evaluates nonzero; failing
                        // that, the choices are id -1, which keeps fighting, and fallback2 when it
                        // is set.
                        if (thresholdValue == 0)
                        {
                            script.startSegment(selA, dataTables[38]);
                        }
                        else
                        {
                            scriptStream.reset();
                            if (abortCode >= 0 && game.eval(scriptStream) != 0)
                            {
                                script.startSegment(abortCode, dataTables[41]);
                            }
                            else
                            {
                                script.startSegment((short) -1, dataTables[39]);
                                if (fallback2 >= 0)
                                {
                                    script.startSegment(fallback2, dataTables[40]);
                                }
                            }
                        }
                        mode = 1;
                    }
                    else
                    {
                        byte[] messageBytes;

                        // With the player out, the message follows callbackArg from the turn loop;
                        // any value other than 1 or 2 also sets offset 5 to 0. The single option
                        // then leads to selB when offset 5 is 0 or less, else to fallback2.
                        switch (callbackArg)
                        {
                            case 1:
                                messageBytes = dataTables[42];
                                break;

                            case 2:
                                messageBytes = dataTables[43];
                                break;

                            default:
                                messageBytes = dataTables[44];
                                entries[5] = 0;
                                break;
                        }
                        short fallback;

                        if (entries[5] <= 0)
                        {
                            fallback = selB;
                        }
                        else
                        {
                            fallback = fallback2;
                        }
                        script.startSegment(fallback, messageBytes);
                        mode = 0;
                    }
                    // The chosen id becomes currentPage, and a negative id runs another round of
                    // turns. The offset-11 marks are cleared before those turns.
                    game.currentPage = script.runSelectionLoop(mode, null, firstRow);
                    for (i = 0; i < count; i++)
                    {
                        entries[i * 12 + 11] = 0;
                    }
                    actionCount++;
                }
                else
                {
                    game.currentPage = -1;
                }
                if (game.currentPage < 0)
                {
                    // Turns run in initiative order. The player acts only while distance is 0 or
                    // more and opponents only while it is 0 or less. A positive distance falls by
                    // one per player turn, and a negative one rises by one per opponent turn;
                    // turns taken at a distance skip the defence roll.
                    for (i = 0; i < count; i++)
                    {
                        final byte nextScript = indices[i];

                        if (isActive(entries, nextScript))
                        {
                            if (nextScript == 0)
                            {
                                if (distance >= 0)
                                {
                                    runTurn(entries, nextScript,
                                            pickEntry(entries, indices, false),
                                            distance > 0);
                                    if (distance > 0)
                                    {
                                        --distance;
                                    }
                                }
                            }
                            else if (distance <= 0)
                            {
                                runTurn(entries, nextScript, 0,
                                        distance < 0);
                                if (distance < 0)
                                {
                                    ++distance;
                                }
                            }
                            // After each turn the round ends once the player's offset 5 is below
                            // 5. callbackArg is 1 when the value is still positive, the acting
                            // row's offset 7 is 0 and fallback2 is set. It is 2, with offset 5
                            // forced to 0, for other positive values, and 3 at 0 or below.
                            if (entries[5] < 5)
                            {
                                if (entries[5] > 0)
                                {
                                    if (entries[nextScript *
                                                12 + 7] == 0 && fallback2 >= 0)
                                    {
                                        callbackArg = 1;
                                        break;
                                    }
                                    callbackArg = 2;
                                    entries[5] = 0;
                                    break;
                                }
                                callbackArg = 3;
                                break;
                            }
                        }
                    }
                }
            }
            while (game.currentPage < 0);

            // Writes the losses back: statModifiers[0][9] drops by the amount stat 9 exceeds the
            // player's final offset 5. Example: stat 9 = 30 with 22 left lowers it by 8.
            game.statModifiers[0][9] -= (game.stat(9) - entries[5]);

            // Items can be taken only when the flags allow it and no opponent is left standing.
            if (droppedAllowed && thresholdValue == 0)
            {
                short absSkill = -1;
                final byte slotIndex =
                    script.layoutBlock(dataTables[45]);
                do
                {
                    // A taken item is cleared from entries only when addItem accepts it, so a
                    // refused item stays listed. Choosing -1 ends the loop.
                    if (absSkill >= 0 && game.addItem(entries[(absSkill * 12) + 1]))
                    {
                        entries[(absSkill * 12) + 1] = -1;
                    }
                    script.reset();
                    for (i = 1; i < count; i++)
                    {
                        if (entries[(i * 12) + 1] >= 0)
                        {
                            script.startSegment((short)i,
                                             game.text(game.items[entries[(i * 12) + 1]][1]));
                        }
                    }
                    script.startSegment((short) -1, dataTables[39]);
                }
                while ((absSkill = script.runSelectionLoop(1, null, slotIndex)) >= 0);
            }
            // Dropped here, so entries is null again between fights.
            entries = null;
        }
        catch (final Exception exception)
        {
        }
    }

    /**
     * Item price scaled by value percent, with truncating integer division. Example: price 40
     * gives 50 at 25 and 20 at -50.
     */
    public int scaledValue(final int index, final int value)
    {
        return game.itemValues[index] * (100 + value) / 100;
    }

    /**
     * With statusFlag the item is a selectable segment with id col; otherwise it is plain text
     * with its price.
     */
    public void writePricedItem(final boolean statusFlag, final short col, final int row,
                           final int value)
    {
        final byte[] line = game.text(game.items[row][1]);
        final int modified = scaledValue(row, value);

        if (statusFlag)
        {
            script.startSegmentWithBytes(col, line, modified);
        }
        else
        {
            script.writeFormatted(line, modified);
        }
    }

    /**
     * Shows stat 53 from statOrClock with table 46. The loop's result is returned as the mode for
     * the list that follows.
     */
    public byte pickMode(final byte modeIndex)
    {
        script.reset();
        script.writeFormatted(dataTables[46], game.statOrClock(53));
        return (byte)script.runSelectionLoop(2, null, modeIndex);
    }

    /**
     * Lists the owned slots, using the slot number as id, at prices scaled by value; runShop
     * passes the sell percentage here.
     */
    public short pickSale(final int value, final byte modeIndex, final byte[] states)
    {
        final byte col = pickMode(modeIndex);
        short i;

        script.reset();
        for (i = 0; i < game.inventory.length; i++)
        {
            if (game.inventory[i] >= 0)
            {
                writePricedItem(true, i,
                           game.inventory[i], value);
            }
        }
        return script.runSelectionLoop(1, states, col);
    }

    /**
     * Offers the items set in flags. Only those priced within statOrClock(53) are selectable;
     * the rest are listed as text.
     */
    public short pickPurchase(final int value, final byte modeIndex, final byte[] states)
    {
        final int maxLimit = game.statOrClock(53);
        final byte col = pickMode(modeIndex);
        short i;

        script.reset();
        for (i = 0; i < game.items.length; i++)
        {
            if (DSAMidlet.isBitSet(flags, i))
            {
                writePricedItem(scaledValue(i, value) <= maxLimit,
                           i, i, value);
            }
        }
        return script.runSelectionLoop(1, states, col);
    }

    /**
     * The stream holds the buy percentage expression, the sell percentage expression, the exit
     * page and then the item bit set, whose length is fixed by the item count. Page 0 buys, page 1
     * sells and page 2 opens the equipment screen. Leaving the page list hides the back key and
     * jumps to the exit page.
     */
    public void runShop(final DataInputStream states) throws IOException
    {
        short i;
        int index;
        byte[] rows;
        int minValue;
        int maxValue;
        int absValue;
        int j;

        minValue = game.eval(states);
        maxValue = game.eval(states);
        absValue = states.readShort();
        addCommand(backCommand);
        states.readFully(flags);
        rows = new byte[2];
        index = -1;
        do
        {
            if ((j = script.layoutWithSegments(dataTables[47], spellRecords,
                                 null, keyCodes)) < 0)
            {
                removeCommand(backCommand);
                game.currentPage = (short)absValue;
                break;
            }
            final byte col = script.layoutBlock(spellRecords[j]);

            rows[0] = 0;
            rows[1] = 0;
            switch (j)
            {
                case 0:
                    while ((i =
                                pickPurchase(minValue, col, rows)) >= 0)
                    {
                        // Funds are charged only when addItem accepts the item.
                        if (!game.addItem((byte)i))
                        {
                            continue;
                        }
                        game.addClock(1,
                                         -scaledValue(i, minValue));
                    }
                    break;

                case 1:
                    while ((i = pickSale(maxValue,
                                         col, rows)) >= 0)
                    {
                        // A sale credits the scaled price through addClock(1, ...) before the slot
                        // is emptied, because the price is read from the slot.
                        game.addClock(1,
                                         scaledValue((int)game.inventory[i], maxValue));
                        game.removeItem((byte)i);
                    }
                    break;

                case 2:
                    runEquipmentMenu(spellRecords[j]);
                    break;

                default:
                    break;
            }
        }
        while (true);
    }

    /**
     * Shows game.dataFlags overlays in turn, dropping the previous one before loading the next to
     * limit peak memory, then waits for FIRE.
     */
    public void animateSequence()
    {
        for (int i = 0; i < game.dataFlags; i++)
        {
            if (i > 0)
            {
                game.pause();
            }
            overlayImage = null;
            System.gc();
            overlayImage = getImage(pageIndex + i);
            repaint();
            serviceRepaints();
        }
        // waitKey also returns on other keys; only FIRE leaves the loop.
        while (waitKey() != Canvas.FIRE)
        {
            ;
        }

        tempImage = null;
        overlayImage = null;
    }

    /**
     * Blocks on this canvas's monitor until keyPressed notifies it, then returns the stored
     * action. An interrupt returns the previous lastKey. Calling it on the thread that delivers
     * key events would leave no thread to wake it.
     */
    public synchronized int waitKey()
    {
        try
        {
            wait();
        }
        catch (final InterruptedException interruptedException)
        {
        }
        return lastKey;
    }

    /**
     * Rolls a d20 and returns the margin targetOf(value) - roll. Before that it applies the modifier
     * at baseRow and the pool at secondaryRow, each only when that row is nonnegative. A negative
     * result is a shortfall of that size.
     */
    public int rollCheck(final byte value, final int fromRow, final int maxIncrease,
                          final int baseRow, final int maxDecrease, final int secondaryRow)
    {
        final int startX = valueX - 1;
        final int row = fromRow * 12;
        int newLevel;
        int range;

        fillArea(startX, row, 13, 12, 0);
        repaint();
        newLevel = animateToken(areaWidth - 54, 67, false);
        drawSignedNumber(valueX, row, false, false, newLevel);
        repaint();

        range = targetOf(value) - newLevel;

        // The modifier is applied, with its bar animation, when the check is failing and the
        // modifier is not positive, or passing and the modifier is positive. Example: target 12,
        // roll 9 and modifier 2 give a passing margin of 3, so the roll becomes 11 and the margin
        // 1.
        if (baseRow >= 0 && (range < 0) ^ (maxIncrease > 0))
        {
            animateBars(true, maxIncrease, 0, labelX, baseRow *
                        12, false, newLevel, newLevel + maxIncrease, valueX,
                        row);
            newLevel += maxIncrease;
            range -= maxIncrease;
        }
        if (secondaryRow >= 0)
        {
            // The pool bar shows up to maxDecrease points covering a shortfall, but range itself
            // changes only when transfer is negative, which needs a negative maxDecrease.
            // runSpellCheck deducts a negative margin from its own pool.
            final int transfer = Math.min(Math.max(-range, 0), maxDecrease);

            if ((range < 0) ^ (transfer < 0))
            {
                animateBars(false, newLevel, newLevel - transfer, valueX,
                            row, true, maxDecrease, maxDecrease - transfer, labelX,
                            secondaryRow * 12);
                if (transfer < 0)
                {
                    drawSignedNumber(labelX, secondaryRow * 12, false,
                                     true, maxDecrease);
                    range += transfer;
                }
            }
        }
        return range;
    }

    /**
     * For skills 11..23 the target is stat 48 plus the first part of the skill that bestSkill
     * returns, 2 lower when that is a different skill; other indexes use the stat itself. Example:
     * stat 48 = 10 and part 4 from another skill give 12.
     */
    public int targetOf(final byte index)
    {
        int result;

        if (index >= 11 && index < 24)
        {
            int r = game.stat(48);
            final byte j = game.bestSkill(index);
            if (j != index)
            {
                r -= 2;
            }
            result = r + highPart(game.stat((int)j));
        }
        else
        {
            result = game.stat((int)index);
        }
        return result;
    }

    public void drawRow(final byte m, final int n)
    {
        drawBytesAt(0, n, game.text(m));
        drawSignedNumber(areaWidth - 36, n, false, false, targetOf(m));
    }

    /**
     * Draws a heading, a modifier label chosen by the sign of bonus, the bonus itself and the stat
     * row at y 36. It then rolls on text row 3, with bonus as the modifier shown on row 1 and no
     * pool.
     */
    public int runStatCheck(final byte index, final byte bonus)
    {
        byte[] col2;

        drawArea();
        drawBytesAt(0, 0, dataTables[48]);
        if (bonus < 0)
        {
            col2 = dataTables[49];
        }
        else if (bonus > 0)
        {
            col2 = dataTables[50];
        }
        else
        {
            col2 = dataTables[51];
        }
        drawBytesAt(0, 12, col2);
        drawSignedNumber(labelX, 12, false, true, (int)bonus);
        drawRow(index, 36);
        return rollCheck(index, 3, (int)bonus, 1, 0, -1);
    }

    /**
     * Rolls against the three stats that statTable lists for this spell. The pool starts at level
     * - bonus and is reduced by computeSkill's extra, and each failed roll spends its shortfall
     * from the pool. The check fails as soon as the pool goes negative and returns that amount;
     * otherwise it returns what is left, at least 0. Example: level 7, bonus 2 and shortfalls of 2
     * and 4 give pools 5, 3 and -1.
     */
    public int runSpellCheck(final byte index, final byte bonus)
    {
        int col;
        final int increase;
        byte[] col2;
        final int base;
        int remaining;
        int row2;
        final int level;

        base = (index -
                24) * 3;
        level = game.stat((int)index);
        drawArea();
        col = drawBytesAt(0, 0, dataTables[52]);
        if (bonus < 0)
        {
            col2 = dataTables[49];
        }
        else if (bonus > 0)
        {
            col2 = dataTables[50];
        }
        else
        {
            col2 = dataTables[51];
        }
        drawBytesAt(col, 0, col2);
        drawSignedNumber(labelX, 0, false, true, (int)bonus);
        drawBytesAt(0, 12, game.text(index));
        drawSignedNumber(labelX, 12, false, true, level);
        for (int k = 0; k < 3; k++)
        {
            drawRow(game.statTable[base +
                                    k], (k +
                                         2) * 12);
        }
        remaining = level - bonus;
        // Kept at 0, and rollCheck gets baseRow -1, so the spell rolls never apply the modifier
        // step.
        increase = 0;
        drawBytesAt(0, 60, dataTables[53]);
        drawSignedNumber(labelX, 60, false, true,
                         remaining);
        final byte stat = computeSkill(index, true);
        if (stat > 0)
        {
            drawBytesAt(0, 72, dataTables[54]);
            drawSignedNumber(valueX, 72, false, false, (int)stat);
            repaint();
            game.pause();
            animateBars(false, (int)stat, 0, valueX, 72, true,
                        remaining,
                        remaining - stat, labelX, 60);
            remaining -= stat;
            script.reset();
            script.runSelectionLoop(2, null, (byte)6);
        }
        for (int k = 0; k < 3; k++)
        {
            row2 = rollCheck(game.statTable[base + k],
                              (byte)(k + 2), increase, -1, remaining, 5);
            if (row2 < 0)
            {
                remaining += row2;
                if (remaining < 0)
                {
                    return remaining;
                }
            }
        }
        return Math.max(0, remaining);
    }

    /**
     * Type 0..9 and 11..23 runs a stat check and 24..48 a spell check. Any other type, 10 included,
     * keeps result 0 and counts as success. Success goes to successPage, failure to failurePage.
     */
    public void runCheck(final byte type, final byte subtype, final short successPage,
                         final short failurePage)
    {
        int result = 0;
        byte[] bytes;

        if (type >= 0 && type <= 9 || type >= 11 && type < 24)
        {
            result = runStatCheck(type, subtype);
        }
        else if (type >= 24 && type <= 48)
        {
            result = runSpellCheck(type, subtype);
        }
        script.reset();
        // A margin of exactly 0 counts as success.
        if (result >= 0)
        {
            bytes = dataTables[55];
            game.currentPage = successPage;
        }
        else
        {
            bytes = dataTables[56];
            game.currentPage = failurePage;
        }
        script.runSelectionLoop(2, null, (byte)5);
        drawCenteredBytes(60, bytes);
        repaint();
        game.pause();
    }

    public void fillArea(final int x, final int y, final int width, final int height,
                         final int color)
    {
        fillRect(areaGraphics, x, y, width, height, color);
    }

    /**
     * Sets the clip to the rectangle itself, so any drawing that follows must set its own clip, as
     * drawCell and resetClip do.
     */
    public void fillRect(final Graphics graphics, final int col, final int row,
                         final int width, final int height, final int color)
    {
        graphics.setColor(color);
        graphics.setClip(col, row, width, height);
        graphics.fillRect(col, row, width, height);
    }

    /**
     * Fills one 12 px row of the area buffer with the row shift rows above it (below it when shift
     * is negative), for scrolling.
     */
    public void drawStrip(final int row, final int shift)
    {
        areaGraphics.setClip(0, row * 12, areaWidth, 12);
        areaGraphics.drawImage(bufferImage, 0, shift * 12,
                               Graphics.LEFT | Graphics.TOP);
    }

    public void drawImageAt(final Image image, final int column, final int row)
    {
        areaGraphics.drawImage(image, column, row,
                               Graphics.LEFT | Graphics.TOP);
    }

    public void drawIconAt(final int index, final int column, final int row)
    {
        drawImageAt(getImage(index), column, row);
    }

    /**
     * Resets lastProgress so the first updateProgress on the cleared row draws even a width equal
     * to the old bar.
     */
    public void clearRow(final int row)
    {
        lastProgress = 0;
        fillArea(0, row * 12, areaWidth, 12, 0xffffff);
    }

    /**
     * Draws a black bar proportional to value / max across the row, and repaints only when its
     * width in pixels changes. Example: width 162 with 30 of 120 gives 40 px. A max of 0 or less
     * draws nothing.
     */
    public void updateProgress(final int row, final int value, final int max)
    {
        if (max > 0)
        {
            progressWidth = areaWidth * value / max;
            if (progressWidth != lastProgress)
            {
                fillArea(0, row * 12, progressWidth, 11, 0);
                repaint();
                serviceRepaints();
                lastProgress = progressWidth;
            }
        }
    }

    /**
     * Stores the game action and wakes waitKey; the animation loops read lastKey without waiting.
     */
    public synchronized void keyPressed(final int key)
    {
        lastKey = getGameAction(key);
        notify();
    }

    /**
     * When an overlay is set, it is drawn alone, centered on the canvas. Otherwise, once ready is
     * set, the area buffer is copied into backBuffer at 7,7 and that image is drawn, followed by
     * the icon of the current soft key at the area's lower right.
     */
    public void paint(final Graphics graphics)
    {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);

        if (overlayImage != null)
        {
            final int width = canvasWidth / 2;
            final int height = canvasHeight / 2;

            graphics.drawImage(overlayImage, width, height, Graphics.HCENTER |
                               Graphics.VCENTER);
        }
        else if (ready)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, areaHeight, canvasWidth, canvasHeight -
                              areaHeight);
            backGraphics.drawImage(bufferImage, 7, 7,
                                   Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (currentCommand == closeCommand)
            {
                drawCheckedBox(graphics, 7 + areaWidth - 12, 7 + areaHeight - 12);
            }
            if (currentCommand == backCommand)
            {
                drawCross(graphics, 7 + areaWidth - 12, 7 + areaHeight - 12);
            }
        }
    }

    /**
     * Overrides the platform method, so commands are only tracked in currentCommand for paint and
     * getGameAction; removing a command that is not current does nothing.
     */
    public void removeCommand(Command command)
    {
        if (currentCommand == command)
        {
            currentCommand = null;
        }
    }

    public void addCommand(Command command)
    {
        currentCommand = command;
    }

    /**
     * While a soft key is tracked, key code -7 maps to -1 instead of a game action, so waitKey
     * callers see -1 for it.
     */
    public int getGameAction(int keyCode) throws IllegalArgumentException
    {
        if (currentCommand != null && keyCode == -7)
        {
            return -1;
        }
        return super.getGameAction(keyCode);
    }

    /**
     * An 11 px box with a black border. The clip left by the last fillRect keeps the horizontal
     * lines inside the inner 9 px square, so they appear 2, 4, 6 and 8 px down.
     */
    void drawCheckedBox(final Graphics graphics, final int col, final int row)
    {
        final int size = 11;

        fillRect(graphics, col, row, size, size, 0);
        fillRect(graphics, col + 1, row + 1, size - 2, size - 2, 0xffffff);
        graphics.setColor(0);
        for (int y = 2; y < row + size; y += 2)
        {
            graphics.drawLine(col + 2, row + y, col + size - 3, row +
                              y);
        }
    }

    /**
     * A left-pointing arrow on a white 11 px square: a horizontal line and two diagonals meeting
     * at its left end.
     */
    void drawCross(final Graphics graphics, final int column, final int row)
    {
        fillRect(graphics, column, row, 11, 11, 0xffffff);
        graphics.setColor(0);
        graphics.drawLine(column + 1, row + 5, column + 11 - 2,
                          row + 5);
        graphics.drawLine(column + 1, row + 5, column + 5, row + 1);
        graphics.drawLine(column + 1, row + 5, column + 5,
                          row + 11 - 2);
    }

    /**
     * Resets the writer, writes tables 57, 58 and 59 and runs selection mode 0; runUpload shows
     * this before it starts the upload.
     */
    public void drawFooter()
    {
        script.reset();
        script.writeBytesAndBreak(dataTables[57]);
        script.writeBytes(dataTables[58]);
        script.writeBytes(dataTables[59]);
        script.newLine();
        script.runSelectionLoop(0, null, (byte)0);
    }
}
