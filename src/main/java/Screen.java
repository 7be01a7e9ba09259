/*
 * Keeps screen layouts as pages of little-endian binary records read from the resource "/5", and
 * draws, edits and animates them. Each record is a 7-byte header (command, value, x and y offsets)
 * followed by arguments whose length depends on the command. readCommand and readCommandArgs
 * decode one record at a time into shared static fields, which render, the setters and
 * writeCommand all read, so only one record is ever held. Loading reads a page's bytes, runs
 * parseBytes to set load flags across the page and the sub-pages it names, then parsePage to index
 * each record's offset and value byte. Setters use a fixed read-modify-write order: selectEntry,
 * change one field, writeEntry. render walks a page, binds free Player2 animators to its animated
 * sprite records, and recurses into sub-pages while restoring the cursor and clips.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance and subclass shares one cursor, one decoded record and
 * one set of pages; drawing, clipping and resource reads go through the MathUtil helpers.
 */
public abstract class Screen extends MathUtil {
    /**
     * Indexed by a record's spriteIndex, which is read as an unsigned byte (0..255).
     */
    public static Sprite[] sprites;
    /**
     * Only fonts[0] is used here, for single labels (command 3) and wrapped text (command 4).
     */
    public static LabelPainter[] fonts;
    /**
     * Raw record bytes for each of the 39 pages, indexed by page number; a null entry means the
     * page is not loaded and the load methods will read it.
     */
    private static byte[][] pageData;
    /**
     * Number of records on each page; parsePage adds to the current count, so clearPage must zero
     * it before a page is parsed again.
     */
    private static int[] pageCounts;
    /**
     * Byte offset of each record's header within its page, filled by parsePage and used by
     * selectEntry and writeEntry to jump to a record.
     */
    private static short[][] entryOffsets;
    /**
     * Low byte of each record's header value, filled by parsePage; hasEntry searches it to find
     * the record that another record links to.
     */
    private static byte[][] entryValues;
    /**
     * currentData, currentPage and position together form the cursor that every read and write
     * helper works on; selectPage sets all three.
     */
    private static byte[] currentData;
    private static int currentPage;
    /**
     * Read/write index into currentData; every read and write helper advances it by the bytes it
     * handles.
     */
    static int position;
    /**
     * Command type of the last header read (0..14); it picks the argument layout and indexes
     * commandSizes.
     */
    static int command;
    /**
     * Holds the record number that was passed to readCommand, not a page number.
     */
    static int pageIndex;
    /**
     * Unsigned 16-bit header value of the last record read; only its low byte is kept in
     * entryValues.
     */
    private static int value;
    /**
     * Offsets of the last record read, with the page origin already added; writeEntry subtracts
     * the origin before storing them.
     */
    static int offsetX;
    static int offsetY;
    /**
     * Box size read by commands 1, 4, 5, 6, 10 and 13; other commands leave the previous values.
     */
    static int width;
    static int height;
    /**
     * The fields from here to mirror hold the arguments of the last decoded record; a command that
     * does not carry a field leaves the value from an earlier record in place.
     */
    static int spriteIndex;
    static int frame;
    static int slot;
    static int alignH;
    static int alignV;
    static int stringId;
    static int boxWidth;
    static int boxHeight;
    static int arcWidth;
    static int arcHeight;
    private static int x1;
    private static int y1;
    private static int x2;
    private static int y2;
    private static int x3;
    private static int y3;
    /**
     * For commands 3, 4 and 12 the alternate palette replaces paletteIndex while mirror is true.
     */
    static int paletteIndex;
    static int altPaletteIndex;
    /**
     * Packed colour: alpha in the top byte for commands 5, 6, 8 and 9, while command 13 packs only
     * 24-bit RGB, leaving the alpha byte 0.
     */
    static int colorValue;
    private static int secondColor;
    /**
     * Either 4 or 16, decoded from one stored byte (0 gives 4, anything else 16).
     */
    private static int pixelFormat;
    private static int format;
    private static int subPage;
    /**
     * param1 is read by hasEntry as a link to another record's value byte, with -1 meaning none;
     * param2 and param3 are only read and written back.
     */
    private static int param1;
    private static int param2;
    private static int param3;
    static boolean visible;
    static boolean flipped;
    private static int extra;
    private static int fontColorIndex;
    private static int lineHeight;
    static boolean mirror;
    /**
     * Chooses, for command 10, whether the clip follows the drawn position or the record's raw
     * stored offset.
     */
    private static boolean clipFlag;
    private static boolean borderFlag;
    /**
     * Flag of command 11; parseBytes stops its scan at the first record where it is set.
     */
    private static boolean pendingFlag;
    /**
     * animators and activeSlots are parallel arrays of 11; activeSlots[i] holds (page << 16 |
     * record) for the record animators[i] plays, or -1 when the animator is free.
     */
    private static Player2[] animators;
    private static int[] activeSlots;
    /**
     * Pages 1, 3, 33 and 38 appear in both mainPages and auxPages, so switching between the two
     * sets clears and then reloads them.
     */
    private static int[] mainPages;
    private static int[] auxPages;
    private static int[] fixedPages;
    /**
     * Clip of the Graphics passed to render, restored when render ends.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    /**
     * Clip of backBuffer, restored when render ends.
     */
    private static int backClipX;
    private static int backClipY;
    private static int backClipW;
    private static int backClipH;
    /**
     * render reads and restores this clip on every call, so a back buffer must be set before
     * render runs.
     */
    private static Graphics backBuffer;
    private static boolean hasImage;
    /**
     * Per page: 0 means parseBytes still scans the page for command 11; otherwise it holds minus
     * the index of the first record whose pendingFlag is set.
     */
    private static byte[] loadedFlags;
    /**
     * Per page and record cache of resolved text: lookupString fills it, setString overrides an
     * entry, and setStringId clears one.
     */
    private static String[][] strings;
    private static int commandCount = 15;
    /**
     * Argument byte count of each command; it is filled by the constructor, so until an instance
     * exists every size is 0 and skipping by size does not advance.
     */
    private static int[] commandSizes = new int[15];
    /**
     * Two shorts per page, x at 2 * page and y at 2 * page + 1; 78 entries cover 39 pages.
     */
    private static short[] pageOrigins;
    /**
     * Origin of the page selected last, added to each record's offsets by readCommand.
     */
    private static int originX;
    private static int originY;

    static {
        // Page numbers loaded by loadAuxThenMain, loadMainThenAux and loadFixedPages; strings is
        // sized for all 39 pages, and parsePage fills the inner arrays.
        mainPages = new int[] {6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 30, 31, 32, 33, 29, 35, 36, 1, 38, 3};
        auxPages = new int[] {1, 2, 3, 4, 15, 33, 37, 38};
        fixedPages = new int[] {34, 0, 5};
        strings = new String[39][];
    }

    /**
     * Each size equals the bytes readCommandArgs consumes for that command; for example, command 0
     * reads 1 + 2 + 1 + 1 + 1 = 6. render and parseBytes jump over undecoded records by these
     * sizes, so any change to a layout must change both places.
     */
    public Screen(Object first, Object second) {
        super(first, second);
        Screen.commandSizes[0] = 6;
        Screen.commandSizes[1] = 4;
        Screen.commandSizes[2] = 0;
        Screen.commandSizes[3] = 10;
        Screen.commandSizes[4] = 21;
        Screen.commandSizes[5] = 10;
        Screen.commandSizes[6] = 15;
        Screen.commandSizes[7] = 4;
        Screen.commandSizes[8] = 22;
        Screen.commandSizes[9] = 18;
        Screen.commandSizes[10] = 5;
        Screen.commandSizes[11] = 1;
        Screen.commandSizes[12] = 15;
        Screen.commandSizes[13] = 12;
        Screen.commandSizes[14] = 0;
        // Starts with no back buffer, so hasImage is false until setBackBuffer receives an image.
        setBackBuffer(null);
    }

    /**
     * Signed read: byte 0xFF gives -1, where readUByte gives 255.
     */
    private static byte readByte() {
        return Screen.currentData[Screen.position++];
    }

    private static int readUByte() {
        return Screen.currentData[Screen.position++] & 0xFF;
    }

    private static void writeByte(final int v) {
        Screen.currentData[Screen.position++] = (byte) v;
    }

    private static void writeBool(final boolean b) {
        writeByte(b ? 1 : 0);
    }

    private static boolean readBool() {
        return readUByte() != 0;
    }

    /**
     * Little-endian, sign-extended through the short cast: bytes 0xFE, 0xFF give -2.
     */
    private static int readShort() {
        return (short) ((Screen.currentData[Screen.position++] & 0xFF) | (Screen.currentData[Screen.position++] & 0xFF) << 8);
    }

    /**
     * Same byte order without sign extension: bytes 0xFE, 0xFF give 65534.
     */
    private static int readUShort() {
        return (Screen.currentData[Screen.position++] & 0xFF) | (Screen.currentData[Screen.position++] & 0xFF) << 8;
    }

    /**
     * Low byte first, then high byte; only the low 16 bits of v are kept.
     */
    private static void writeShort(final int v) {
        Screen.currentData[Screen.position++] = (byte) v;
        Screen.currentData[Screen.position++] = (byte) (v >> 8);
    }

    /**
     * n may be negative to step the cursor back.
     */
    private static void skipBytes(final int n) {
        Screen.position += n;
    }

    /**
     * Writes only the arguments, in exactly the order and widths readCommandArgs reads them, so
     * the cursor must already sit just past the record's 7-byte header; a mismatch would shift
     * every later field of the record.
     */
    private static void writeCommand(final int commandType) {
        switch (commandType) {
            case 0: {
                writeByte(Screen.spriteIndex);
                writeShort(Screen.frame);
                writeBool(Screen.visible);
                writeByte(Screen.paletteIndex);
                writeByte(Screen.slot);
                break;
            }
            case 1: {
                writeShort(Screen.width);
                writeShort(Screen.height);
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                writeByte(Screen.spriteIndex);
                writeShort(Screen.stringId);
                writeBool(Screen.visible);
                writeBool(Screen.mirror);
                writeByte(Screen.alignH);
                writeByte(Screen.alignV);
                writeByte(Screen.paletteIndex);
                writeByte(Screen.altPaletteIndex);
                writeByte(Screen.extra);
                break;
            }
            case 4: {
                writeShort(Screen.width);
                writeShort(Screen.height);
                writeByte(Screen.fontColorIndex);
                writeByte(Screen.spriteIndex);
                writeShort(Screen.stringId);
                writeBool(Screen.visible);
                writeBool(Screen.mirror);
                writeByte(Screen.alignH);
                writeByte(Screen.alignV);
                writeByte(Screen.paletteIndex);
                writeByte(Screen.altPaletteIndex);
                writeByte(Screen.extra);
                writeShort(Screen.boxWidth);
                writeShort(Screen.boxHeight);
                writeShort(Screen.lineHeight);
                break;
            }
            case 5: {
                writeBool(Screen.visible);
                writeShort(Screen.width);
                writeShort(Screen.height);
                // Packed colour is stored high byte first: alpha, red, green, blue.
                writeByte(0xFF & Screen.colorValue >> 24);
                writeByte(0xFF & Screen.colorValue >> 16);
                writeByte(0xFF & Screen.colorValue >> 8);
                writeByte(0xFF & Screen.colorValue);
                writeBool(Screen.borderFlag);
                break;
            }
            case 6: {
                writeBool(Screen.visible);
                writeShort(Screen.width);
                writeShort(Screen.height);
                writeByte(0xFF & Screen.colorValue >> 24);
                writeByte(0xFF & Screen.colorValue >> 16);
                writeByte(0xFF & Screen.colorValue >> 8);
                writeByte(0xFF & Screen.colorValue);
                writeByte(0xFF & Screen.secondColor >> 24);
                writeByte(0xFF & Screen.secondColor >> 16);
                writeByte(0xFF & Screen.secondColor >> 8);
                writeByte(0xFF & Screen.secondColor);
                // Inverse of the read mapping: a pixelFormat of 4 is stored as 0, anything else as
                // 1.
                writeByte((Screen.pixelFormat == 4) ? 0 : 1);
                writeByte(Screen.format);
                break;
            }
            case 7: {
                writeShort(Screen.visible ? 1 : 0);
                writeShort(Screen.subPage);
                break;
            }
            case 8: {
                writeShort(Screen.x1);
                writeShort(Screen.y1);
                writeShort(Screen.x2);
                writeShort(Screen.y2);
                writeShort(Screen.x3);
                writeShort(Screen.y3);
                // Commands 8 and 9 store each colour byte as a 16-bit value.
                writeShort(0xFF & Screen.colorValue >> 24);
                writeShort(0xFF & Screen.colorValue >> 16);
                writeShort(0xFF & Screen.colorValue >> 8);
                writeShort(0xFF & Screen.colorValue);
                writeShort(Screen.visible ? 1 : 0);
                break;
            }
            case 9: {
                writeShort(Screen.x1);
                writeShort(Screen.y1);
                writeShort(Screen.x2);
                writeShort(Screen.y2);
                writeShort(0xFF & Screen.colorValue >> 24);
                writeShort(0xFF & Screen.colorValue >> 16);
                writeShort(0xFF & Screen.colorValue >> 8);
                writeShort(0xFF & Screen.colorValue);
                writeShort(Screen.visible ? 1 : 0);
                break;
            }
            case 10: {
                writeShort(Screen.width);
                writeShort(Screen.height);
                writeBool(Screen.clipFlag);
                break;
            }
            case 11: {
                writeBool(Screen.pendingFlag);
                break;
            }
            case 12: {
                writeByte(Screen.spriteIndex);
                writeShort(Screen.frame);
                writeBool(Screen.visible);
                writeByte(Screen.paletteIndex);
                writeByte(Screen.slot);
                writeBool(Screen.flipped);
                writeByte(Screen.altPaletteIndex);
                writeShort(Screen.param1);
                writeShort(Screen.param2);
                writeShort(Screen.param3);
                writeBool(Screen.mirror);
                break;
            }
            case 13: {
                writeShort(Screen.width);
                writeShort(Screen.height);
                // Only red, green and blue are stored for command 13; the alpha byte is dropped.
                writeByte(0xFF & Screen.colorValue >> 16);
                writeByte(0xFF & Screen.colorValue >> 8);
                writeByte(0xFF & Screen.colorValue);
                writeShort(Screen.arcWidth);
                writeShort(Screen.arcHeight);
                writeBool(Screen.visible);
                break;
            }
        }
    }

    /**
     * Reads the 7-byte header: signed command byte, unsigned 16-bit value, then signed x and y
     * offsets. The origin is added so offsets are in page space; for example, stored x 10 with
     * origin x 5 gives offsetX 15. The caller must then read or skip the arguments before the next
     * header.
     */
    public static void readCommand(final int pageIndex) {
        Screen.command = readByte();
        Screen.value = readUShort();
        Screen.pageIndex = pageIndex;
        offsetX = readShort();
        offsetY = readShort();
        offsetX += Screen.originX;
        offsetY += Screen.originY;
    }

    /**
     * Consumes exactly commandSizes[command] bytes, so the cursor ends on the next header. flipped
     * is reset first because only command 12 carries it.
     */
    public static void readCommandArgs(final int command) {
        flipped = false;
        switch (command) {
            case 0: {
                Screen.spriteIndex = readUByte();
                Screen.frame = readShort();
                Screen.visible = readBool();
                Screen.paletteIndex = readByte();
                Screen.slot = readByte();
                break;
            }
            case 1: {
                width = readUShort();
                height = readUShort();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                Screen.spriteIndex = readUByte();
                Screen.stringId = readShort();
                Screen.visible = readBool();
                Screen.mirror = readBool();
                Screen.alignH = readUByte();
                Screen.alignV = readUByte();
                Screen.paletteIndex = readByte();
                Screen.altPaletteIndex = readByte();
                Screen.extra = readByte();
                break;
            }
            case 4: {
                width = readUShort();
                height = readUShort();
                Screen.fontColorIndex = readByte();
                Screen.spriteIndex = readUByte();
                Screen.stringId = readShort();
                Screen.visible = readBool();
                Screen.mirror = readBool();
                Screen.alignH = readUByte();
                Screen.alignV = readUByte();
                Screen.paletteIndex = readByte();
                Screen.altPaletteIndex = readByte();
                Screen.extra = readByte();
                Screen.boxWidth = readShort();
                Screen.boxHeight = readShort();
                Screen.lineHeight = readShort();
                break;
            }
            case 5: {
                Screen.visible = readBool();
                width = readUShort();
                height = readUShort();
                // Four unsigned bytes packed as ARGB, high byte first.
                colorValue = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                Screen.borderFlag = readBool();
                break;
            }
            case 6: {
                Screen.visible = readBool();
                width = readUShort();
                height = readUShort();
                colorValue = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                Screen.secondColor = (readUByte() << 24 | readUByte() << 16 | readUByte() << 8 | readUByte());
                // Stored 0 becomes 4 and any other byte becomes 16.
                Screen.pixelFormat = ((readUByte() == 0) ? 4 : 16);
                Screen.format = readUByte();
                break;
            }
            case 7: {
                // visible is true only when the 16-bit value equals 1.
                Screen.visible = (readUShort() == 1);
                Screen.subPage = readShort();
                break;
            }
            case 8: {
                x1 = readUShort();
                y1 = readUShort();
                x2 = readUShort();
                y2 = readUShort();
                x3 = readUShort();
                y3 = readUShort();
                // Four 16-bit values, each holding one byte, are packed as ARGB.
                colorValue = (readUShort() << 24 | readUShort() << 16 | readUShort() << 8 | readUShort());
                Screen.visible = (readUShort() == 1);
                break;
            }
            case 9: {
                x1 = readUShort();
                y1 = readUShort();
                x2 = readUShort();
                y2 = readUShort();
                colorValue = (readUShort() << 24 | readUShort() << 16 | readUShort() << 8 | readUShort());
                Screen.visible = (readUShort() == 1);
                break;
            }
            case 10: {
                width = readUShort();
                height = readUShort();
                Screen.clipFlag = readBool();
                break;
            }
            case 11: {
                Screen.pendingFlag = readBool();
                break;
            }
            case 12: {
                Screen.spriteIndex = readUByte();
                Screen.frame = readShort();
                Screen.visible = readBool();
                Screen.paletteIndex = readByte();
                Screen.slot = readByte();
                Screen.flipped = readBool();
                Screen.altPaletteIndex = readByte();
                Screen.param1 = readShort();
                Screen.param2 = readShort();
                Screen.param3 = readShort();
                Screen.mirror = readBool();
                break;
            }
            case 13: {
                width = readUShort();
                height = readUShort();
                // Only RGB is read here, so the alpha byte of colorValue is 0.
                colorValue = (readUByte() << 16 | readUByte() << 8 | readUByte());
                Screen.arcWidth = readShort();
                Screen.arcHeight = readShort();
                Screen.visible = readBool();
                break;
            }
        }
    }

    /**
     * Makes the page current, puts the cursor at its start and loads its origin; the returned data
     * length is the end bound every page walk loops to.
     */
    public static int selectPage(final int page) {
        Screen.currentPage = page;
        Screen.position = 0;
        Screen.currentData = Screen.pageData[page];
        Screen.originX = Screen.pageOrigins[page << 1];
        Screen.originY = Screen.pageOrigins[(page << 1) + 1];
        return Screen.currentData.length;
    }

    /**
     * Loads the record of the page into the static fields. The caller's position is restored, but
     * currentData and currentPage now refer to that page. With a negative record only the page is
     * selected, and position is left at 0.
     */
    public static void selectEntry(final int page, final int record) {
        final int position = Screen.position;
        selectPage(page);
        if (record < 0) {
            return;
        }
        // entryOffsets comes from parsePage, so the page must be parsed before a record can be
        // selected.
        Screen.position = Screen.entryOffsets[page][record];
        readCommand(record);
        readCommandArgs(Screen.command);
        Screen.position = position;
    }

    /**
     * Rewrites the record of the page in place from the static fields. Callers first load those
     * fields with selectEntry(page, record) and change only what they mean to change, so every other
     * field is written back as it was read. Edits live in pageData and are gone once the page is
     * read from the resource again.
     */
    public static void writeEntry(final int page, final int record) {
        final int position = Screen.position;
        selectPage(page);
        Screen.position = Screen.entryOffsets[page][record];
        // Command and value are read only to move past them and to learn which argument layout
        // writeCommand must use; the stored value itself is never rewritten.
        Screen.command = readByte();
        Screen.value = readUShort();
        Screen.pageIndex = record;
        // stay on the stored offsets so they are overwritten below
        skipBytes(2);
        skipBytes(2);
        skipBytes(-4);
        // Undoes the origin added by readCommand: with origin x 5, an offsetX of 15 is stored as
        // 10.
        writeShort(offsetX - Screen.originX);
        writeShort(offsetY - Screen.originY);
        writeCommand(Screen.command);
        Screen.position = position;
    }

    /**
     * Loads the record. If its param1 is not -1, it then looks for the first record on the page
     * whose stored value byte equals param1 and loads that record's fields into the statics. Value
     * bytes are truncated, so only a param1 in -128..127 can match.
     */
    public static boolean hasEntry(final int page, final int record) {
        selectEntry(page, record);
        // param1 is the field last decoded from the record, and -1 skips the search.
        if (Screen.param1 == -1) {
            return false;
        }
        final int position = Screen.position;
        final int param1 = Screen.param1;
        int match = -1;
        for (int i = 0; i < Screen.entryValues[page].length; ++i) {
            if (Screen.entryValues[page][i] == param1) {
                match = i;
                break;
            }
        }
        // If no record matched, match is still -1 and this selects only the page.
        selectEntry(page, match);
        Screen.position = position;
        return false;
    }

    /**
     * This and the other setters below follow one pattern: load the record, change one field,
     * write it back, leaving every other stored field as read.
     */
    public static void setMirror(final int page, final int record, final boolean mirror) {
        selectEntry(page, record);
        Screen.mirror = mirror;
        writeEntry(page, record);
    }

    /**
     * Edits record 0 of page 36. When the slot changes, the animators bound to page 36 are
     * released, so the next render of that page binds them again with the new animation.
     */
    public static void setSlot(final int page, final int record, final int slot) {
        selectEntry(36, 0);
        if (Screen.slot != slot) {
            stopAnimations(36);
        }
        Screen.slot = slot;
        writeEntry(36, 0);
    }

    public static void setVisible(final int page, final int record, final boolean visible) {
        selectEntry(page, record);
        Screen.visible = visible;
        writeEntry(page, record);
    }

    /**
     * offsetY is in the same space selectEntry produces, with the origin included; with origin y
     * 4, passing 20 stores 16.
     */
    public static void setOffsetY(final int page, final int record, final int offsetY) {
        selectEntry(page, record);
        Screen.offsetY = offsetY;
        writeEntry(page, record);
    }

    public static void setFlipped(final int page, final int record, final boolean flipped) {
        selectEntry(page, record);
        Screen.flipped = flipped;
        writeEntry(page, record);
    }

    /**
     * Edits record 3 of page 34.
     */
    public static void setWidth(final int page, final int record, final int width) {
        selectEntry(34, 3);
        Screen.width = width;
        writeEntry(34, 3);
    }

    public static void setFrame(final int page, final int record, final int frame) {
        selectEntry(page, record);
        Screen.frame = frame;
        writeEntry(page, record);
    }

    public static void setColor(final int page, final int record, final int paletteIndex) {
        selectEntry(page, record);
        Screen.paletteIndex = paletteIndex;
        writeEntry(page, record);
    }

    /**
     * Clips to the record's box at its offset plus the page origin; no render base position is
     * added.
     */
    public static void applyClip(final int page, final int record) {
        selectEntry(page, record);
        MathUtil.setClip(offsetX, offsetY, width, height);
    }

    /**
     * Clearing the cached text makes lookupString fetch the new id on the next render.
     */
    public static void setStringId(final int page, final int record, final int stringId) {
        selectEntry(page, record);
        Screen.stringId = stringId;
        Screen.strings[page][record] = null;
        writeEntry(page, record);
    }

    /**
     * The text is cached for this record, so render shows it instead of the string-table entry
     * until setStringId clears it.
     */
    public static void setString(final int page, final int record, final String s) {
        Screen.strings[page][record] = s;
    }

    /**
     * pageOrigins holds x at index 2 * page and y at 2 * page + 1, each truncated to a short. The
     * third argument is passed on as the y origin.
     */
    public static void setPageOriginX(final int page, final int originX, final int originY) {
        Screen.pageOrigins[page << 1] = (short) originX;
        setPageOriginY(page, originY);
    }

    /**
     * Only the low 16 bits are kept, as the value is cast to a short.
     */
    public static void setPageOriginY(final int page, final int originY) {
        Screen.pageOrigins[(page << 1) + 1] = (short) originY;
    }

    /**
     * The page arrays, animators and slot table are created only when null, so repeated calls keep
     * loaded pages and bindings; entryOffsets and entryValues are replaced on every call.
     */
    public static void init() {
        final int n = 39;
        if (Screen.pageData == null) {
            Screen.pageData = new byte[39][];
            Screen.pageOrigins = new short[78];
            Screen.loadedFlags = new byte[39];
            Screen.pageCounts = new int[39];
        }
        if (Screen.animators == null) {
            Screen.animators = new Player2[11];
            for (int i = 0; i < 11; ++i) {
                Screen.animators[i] = new Player2();
            }
        }
        if (Screen.activeSlots == null) {
            Screen.activeSlots = new int[11];
            for (int j = 0; j < 11; ++j) {
                Screen.activeSlots[j] = -1;
            }
        }
        Screen.entryOffsets = new short[n][];
        Screen.entryValues = new byte[n][];
    }

    /**
     * Frees the aux pages, then reads each main page that is not loaded, including the shared
     * pages 1, 3, 33 and 38 just freed. Main pages already in memory are not reread, which keeps
     * their edits.
     */
    public static void loadAuxThenMain() {
        for (int i = 0; i < Screen.auxPages.length; ++i) {
            Screen.pageData[Screen.auxPages[i]] = null;
            clearPage(Screen.auxPages[i]);
        }
        // Every readResource call runs between openResource and closeResource.
        MathUtil.openResource("/5");
        for (int j = 0; j < Screen.mainPages.length; ++j) {
            if (Screen.pageData[Screen.mainPages[j]] == null) {
                Screen.pageData[Screen.mainPages[j]] = MathUtil.readResource(Screen.mainPages[j]);
                // parseBytes runs before parsePage so the load flags are set before the record
                // index is built.
                parseBytes(Screen.mainPages[j]);
                parsePage(Screen.mainPages[j]);
            }
        }
        MathUtil.closeResource();
    }

    /**
     * Mirror of loadAuxThenMain: frees the main pages, including 1, 3, 33 and 38, then reads each
     * aux page that is not loaded.
     */
    public static void loadMainThenAux() {
        for (int i = 0; i < Screen.mainPages.length; ++i) {
            Screen.pageData[Screen.mainPages[i]] = null;
            clearPage(Screen.mainPages[i]);
        }
        MathUtil.openResource("/5");
        for (int j = 0; j < Screen.auxPages.length; ++j) {
            if (Screen.pageData[Screen.auxPages[j]] == null) {
                Screen.pageData[Screen.auxPages[j]] = MathUtil.readResource(Screen.auxPages[j]);
                parseBytes(Screen.auxPages[j]);
                parsePage(Screen.auxPages[j]);
            }
        }
        MathUtil.closeResource();
    }

    /**
     * Reads every fixed page on each call, whether or not it is already loaded.
     */
    public static void loadFixedPages() {
        MathUtil.openResource("/5");
        for (int j = 0; j < Screen.fixedPages.length; ++j) {
            Screen.pageData[Screen.fixedPages[j]] = MathUtil.readResource(Screen.fixedPages[j]);
            parseBytes(Screen.fixedPages[j]);
            parsePage(Screen.fixedPages[j]);
        }
        MathUtil.closeResource();
    }

    /**
     * Makes two passes: the first decodes each record to find where each one starts and to count
     * them, and the second builds the offset and value-byte indexes and an empty string cache of
     * that size.
     */
    private static void parsePage(final int n) {
        final int selectPage = selectPage(n);
        int n2 = 0;
        int n3 = 0;
        while (Screen.position < selectPage) {
            // Sprite.tempBuffer holds the start offsets until the record count is known and the
            // arrays can be sized.
            Sprite.tempBuffer[n2++] = Screen.position;
            readCommand(n3);
            readCommandArgs(Screen.command);
            ++Screen.pageCounts[n];
            ++n3;
        }
        Screen.strings[n] = new String[Screen.pageCounts[n]];
        Screen.entryOffsets[n] = new short[Screen.pageCounts[n]];
        Screen.entryValues[n] = new byte[Screen.pageCounts[n]];
        for (int i = 0; i < Screen.pageCounts[n]; ++i) {
            // Offsets are stored as shorts, so a record must start within the first 32767 bytes of
            // its page.
            Screen.entryOffsets[n][i] = (short) Sprite.tempBuffer[i];
            // selectEntry decodes the record to expose its value; it resets the cursor, which this
            // loop does not need.
            selectEntry(n, i);
            Screen.entryValues[n][i] = (byte) Screen.value;
        }
    }

    /**
     * Drops the indexes and cached text of a page; callers null pageData themselves.
     */
    private static void clearPage(final int n) {
        Screen.pageCounts[n] = 0;
        Screen.strings[n] = null;
        Screen.entryOffsets[n] = null;
        Screen.entryValues[n] = null;
    }

    public static int getPageCount(final int n) {
        return Screen.pageCounts[n];
    }

    /**
     * Draws page n with (n2, n3) as the base position for every record. The clips of g and of
     * backBuffer are saved first and restored at the end, so clips set by command-10 records last
     * only for this call.
     */
    public static void render(final Graphics g, final int n, final int n2, final int n3) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
        backClipX = Screen.backBuffer.getClipX();
        backClipY = Screen.backBuffer.getClipY();
        backClipW = Screen.backBuffer.getClipWidth();
        backClipH = Screen.backBuffer.getClipHeight();
        // Animators are bound only when no animator is bound to this page yet; after
        // stopAnimations releases the page, the next render binds again.
        if (!isAnimating(n)) {
            final int n4 = n;
            if (!isAnimating(n)) {
                // attach a free animator to every animated sprite entry of the page
                int n6 = 0;
                for (int selectPage = selectPage(n4); Screen.position < selectPage; ++n6) {
                    readCommand(n6);
                    if (Screen.command != 0 && Screen.command != 12) {
                        Screen.position += Screen.commandSizes[Screen.command];
                    } else {
                        readCommandArgs(Screen.command);
                        if (Screen.slot != -1) {
                            int n7 = -1;
                            // Takes the first free animator; when all 11 are taken, the record
                            // gets none.
                            for (int i = 0; i < 11; ++i) {
                                if (Screen.activeSlots[i] == -1) {
                                    n7 = i;
                                    break;
                                }
                            }
                            if (n7 != -1) {
                                // The key packs page and record, for example page 12 record 3 as
                                // 0xC0003, which findSlot searches for later.
                                Screen.activeSlots[n7] = (n4 << 16 | Screen.pageIndex);
                                final Player2 activeSlots = Screen.animators[n7];
                                activeSlots.setSprite(Screen.sprites[Screen.spriteIndex]);
                                activeSlots.setAnimation(Screen.slot, -1);
                            }
                        }
                    }
                }
            }
        }
        // MathUtil.graphics is set to g for each record and restored at the end, so the MathUtil
        // draw helpers paint into g.
        final Graphics savedGraphics = MathUtil.graphics;
        int n5 = 0;
        for (int selectPage2 = selectPage(n); Screen.position < selectPage2; ++n5) {
            readCommand(n5);
            // Screen position is the base position plus the record offset, which already includes
            // the page origin.
            final int n8 = n2 + offsetX;
            final int n9 = n3 + offsetY;
            MathUtil.graphics = g;
            if (g != null) {
                readCommandArgs(Screen.command);
                switch (Screen.command) {
                    case 0: {
                        if (!Screen.visible) {
                            break;
                        }
                        if (Screen.paletteIndex >= 0) {
                            Screen.sprites[Screen.spriteIndex].setPalette(Screen.paletteIndex);
                        }
                        Screen.sprites[Screen.spriteIndex].setTransform(-1);
                        if (Screen.slot >= 0) {
                            // Animated records are painted by the animator bound to this page and
                            // record during the binding pass above.
                            final Player2 activeSlots = Screen.animators[findSlot(n, Screen.pageIndex)];
                            activeSlots.setPosition(n8, n9);
                            activeSlots.paint();
                            break;
                        }
                        Screen.sprites[Screen.spriteIndex].drawFrame(MathUtil.graphics, Screen.frame, n8, n9, 0);
                        break;
                    }
                    case 12: {
                        if (!Screen.visible) {
                            break;
                        }
                        if (Screen.paletteIndex >= 0) {
                            // Only when a palette is given (index 0 or higher); mirror then picks
                            // the alternate palette instead.
                            Screen.sprites[Screen.spriteIndex].setPalette(Screen.mirror ? Screen.altPaletteIndex : Screen.paletteIndex);
                        }
                        Screen.sprites[Screen.spriteIndex].setTransform(-1);
                        if (Screen.slot >= 0) {
                            final Player2 activeSlots = Screen.animators[findSlot(n, Screen.pageIndex)];
                            activeSlots.setPosition(n8, n9);
                            activeSlots.paint();
                        } else {
                            // For sprite 16 a frame of -1 is drawn as frame 0.
                            if (Screen.spriteIndex == 16 && Screen.frame == -1) {
                                Screen.frame = 0;
                            }
                            Screen.sprites[Screen.spriteIndex].drawFrame(MathUtil.graphics, Screen.frame, n8, n9, 0);
                        }
                        // After the frame is drawn, a frame with modules is drawn again through
                        // GameEngine.clipRect at (0, 0); a frame with none has its four bounds
                        // computed instead.
                        if (Screen.sprites[Screen.spriteIndex].getModuleCount(Screen.frame) > 0) {
                            Screen.sprites[Screen.spriteIndex].drawFrame(GameEngine.clipRect, Screen.frame, 0, 0, 0);
                        }
                        else {
                            Screen.sprites[Screen.spriteIndex].computeFrameLeft(Screen.frame);
                            Screen.sprites[Screen.spriteIndex].computeFrameTop(Screen.frame);
                            Screen.sprites[Screen.spriteIndex].computeFrameRight(Screen.frame);
                            Screen.sprites[Screen.spriteIndex].computeFrameBottom(Screen.frame);
                        }
                        // Loads the record linked through param1; the cursor is restored, so the
                        // page walk continues.
                        hasEntry(n, n5);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 3: {
                        if (!Screen.visible) {
                            break;
                        }
                        // Records with no cached text and a stringId of -1 draw nothing.
                        final String lookupString = lookupString(n, Screen.pageIndex);
                        if (lookupString == null) {
                            break;
                        }
                        // The label is anchored at the record position with alignH and alignV
                        // combined.
                        fonts[0].setPalette(Screen.mirror ? Screen.altPaletteIndex : Screen.paletteIndex);
                        fonts[0].drawLabel(0, MathUtil.graphics, lookupString, n8, n9, Screen.alignH | Screen.alignV);
                        break;
                    }
                    case 4: {
                        if (!Screen.visible) {
                            break;
                        }
                        final String lookupString = lookupString(n, Screen.pageIndex);
                        if (lookupString == null) {
                            break;
                        }
                        if (Screen.fontColorIndex >= 0) {
                            fonts[0].setColorIndex(Screen.fontColorIndex);
                        }
                        else {
                            fonts[0].resetColorIndex();
                        }
                        fonts[0].setPalette(Screen.mirror ? Screen.altPaletteIndex : Screen.paletteIndex);
                        // Splits the text into lines that fit width, and the line data is passed
                        // on to drawWrappedText.
                        final short[] a = fonts[0].wrapText(lookupString, width, false);
                        int n10 = n8;
                        int n11 = n9;
                        // The bits tested match the javax.microedition.lcdui.Graphics anchors
                        // RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2). They move the
                        // anchor inside the width by height box; for example, with width 100 and
                        // alignH 1, x moves right by 50.
                        if ((Screen.alignH & 0x8) != 0x0) {
                            n10 += width;
                        }
                        else if ((Screen.alignH & 0x1) != 0x0) {
                            n10 += width >> 1;
                        }
                        if ((Screen.alignV & 0x20) != 0x0) {
                            n11 += height;
                        }
                        else if ((Screen.alignV & 0x2) != 0x0) {
                            n11 += height >> 1;
                        }
                        // The horizontal anchor is drawn 2 pixels left of the computed point.
                        fonts[0].drawWrappedText(MathUtil.graphics, lookupString, a, n10 - 2, n11, Screen.boxWidth, Screen.boxHeight, Screen.alignH | Screen.alignV, Screen.lineHeight);
                        break;
                    }
                    case 5: {
                        if (!Screen.visible) {
                            break;
                        }
                        // Shifting right keeps the sign, so only an alpha byte of 0xFF gives -1:
                        // 0xFF336699 draws opaque, while 0x80336699 takes the translucent branch.
                        if (Screen.colorValue >> 24 == -1) {
                            MathUtil.setDrawColor(Screen.colorValue);
                            if (Screen.borderFlag) {
                                // The border is a rounded outline with arc size 10 instead of a
                                // fill.
                                MathUtil.drawRoundRect(n8, n9, width - 1, height - 1, 10, 10);
                                break;
                            }
                            MathUtil.fillRect(n8, n9, width, height);
                            break;
                        }
                        else {
                            MathUtil.setAlphaColor(Screen.colorValue);
                            // Colours that are not fully opaque are blended through fillAlphaRect
                            // on g.
                            MathUtil.fillAlphaRect(g, n8, n9, width, height);
                            break;
                        }
                    }
                    case 6: {
                        if (!Screen.visible) {
                            break;
                        }
                        // Fills the box with the draw colour MathUtil currently holds.
                        MathUtil.fillRect(n8, n9, width, height);
                        break;
                    }
                    case 7: {
                        if (!Screen.visible || Screen.subPage == -1) {
                            break;
                        }
                        // A sub-page is drawn at this record's position. The page, cursor and
                        // hasImage are saved because the nested render reselects pages and moves
                        // the cursor, and selectPage restores data and origin before the walk
                        // resumes.
                        final int currentPage = Screen.currentPage;
                        final int position = Screen.position;
                        final boolean hasImage = Screen.hasImage;
                        Screen.hasImage = false;
                        render(MathUtil.graphics, Screen.subPage, n8, n9);
                        Screen.hasImage = hasImage;
                        selectPage(currentPage);
                        Screen.position = position;
                        break;
                    }
                    case 8: {
                        if (!Screen.visible) {
                            break;
                        }
                        // Triangle and line points are relative to the page origin plus the base
                        // position, not to the record's offsets.
                        final int n12 = n2 + Screen.originX;
                        final int n13 = n3 + Screen.originY;
                        MathUtil.setDrawColor(Screen.colorValue);
                        MathUtil.fillTriangle(Screen.x1 + n12, Screen.y1 + n13, Screen.x2 + n12, Screen.y2 + n13, Screen.x3 + n12, Screen.y3 + n13);
                        break;
                    }
                    case 9: {
                        if (!Screen.visible) {
                            break;
                        }
                        final int n14 = n2 + Screen.originX;
                        final int n15 = n3 + Screen.originY;
                        MathUtil.setDrawColor(Screen.colorValue);
                        MathUtil.drawLine(Screen.x1 + n14, Screen.y1 + n15, Screen.x2 + n14, Screen.y2 + n15);
                        break;
                    }
                    case 10: {
                        // With clipFlag set the clip follows the drawn position; otherwise it uses
                        // the raw stored offset. For example, stored x 10, origin 5 and base 100
                        // give 115 or 10.
                        if (Screen.clipFlag) {
                            MathUtil.setClip(n8, n9, width, height);
                            break;
                        }
                        MathUtil.setClip(offsetX - Screen.originX, offsetY - Screen.originY, width, height);
                        break;
                    }
                    case 13: {
                        if (!Screen.visible) {
                            break;
                        }
                        MathUtil.setDrawColor(Screen.colorValue);
                        // arcWidth and arcHeight are passed as the last two arguments of fillArc,
                        // with the colour in 24-bit RGB.
                        MathUtil.fillArc(n8, n9, width, height, Screen.arcWidth, Screen.arcHeight);
                        break;
                    }
                }
            }
            else {
                // Without a Graphics the arguments are skipped by size so the walk stays aligned.
                Screen.position += Screen.commandSizes[Screen.command];
            }
        }
        MathUtil.graphics = savedGraphics;
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        Screen.backBuffer.setClip(backClipX, backClipY, backClipW, backClipH);
    }

    /**
     * Reads Screen.stringId, so the record's arguments must be decoded first. A fetched string is
     * cached for this page and record.
     */
    private static String lookupString(final int n, final int n2) {
        String s = Screen.strings[n][n2];
        if (s == null && Screen.stringId != -1) {
            s = MathUtil.getString(Screen.stringId);
            Screen.strings[n][n2] = s;
        }
        return s;
    }

    /**
     * Returns the animator index bound to page n, record n2, or -1 when none is bound.
     */
    private static final int findSlot(final int n, final int n2) {
        final int n3 = n << 16 | n2;
        if (Screen.activeSlots != null) {
            for (int i = 0; i < 11; ++i) {
                if (Screen.activeSlots[i] == n3) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the page half of a slot key; a free slot (-1) yields 65535, which never equals a
     * page number.
     */
    private static final int slotIndexOf(final int n) {
        return n >> 16 & 0xFFFF;
    }

    /**
     * Changes the speed of every animator bound to page n.
     */
    public static void setAnimSpeed(final int n, final int n2) {
        for (int i = 0; i < 11; ++i) {
            if (slotIndexOf(Screen.activeSlots[i]) == n) {
                Screen.animators[i].setSpeed(n2);
            }
        }
    }

    /**
     * Frees every animator bound to page n, clearing its animation and sprite, so the next render
     * of that page binds again.
     */
    public static void stopAnimations(final int n) {
        if (Screen.activeSlots == null) {
            return;
        }
        for (int i = 0; i < 11; ++i) {
            if (slotIndexOf(Screen.activeSlots[i]) == n) {
                Screen.activeSlots[i] = -1;
                Screen.animators[i].setAnimation(-1, 1);
                Screen.animators[i].setSprite(null);
            }
        }
    }

    /**
     * True when any animator is bound to page n.
     */
    private static boolean isAnimating(final int n) {
        for (int i = 0; i < 11; ++i) {
            if (slotIndexOf(Screen.activeSlots[i]) == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * hasImage records whether an image was given; a null image leaves backBuffer null.
     */
    public static void setBackBuffer(final Image image) {
        Screen.hasImage = (image != null);
        Screen.backBuffer = (Screen.hasImage ? image.getGraphics() : null);
    }

    /**
     * The first pass runs only while the page's flag is 0 and stops at the first command-11 record
     * with pendingFlag set. The second pass collects the sub-page numbers of command-7 records and
     * repeats the work for each of them.
     */
    private static void parseBytes(final int n) {
        if (Screen.loadedFlags[n] == 0) {
            final int selectPage = selectPage(n);
            int n3 = 0;
            while (Screen.position < selectPage) {
                readCommand(n3);
                if (Screen.command == 11) {
                    readCommandArgs(11);
                    if (Screen.pendingFlag) {
                        // For example, a match at record 4 stores 4, which setLoaded turns into
                        // -4; a match at record 0 stores 0, so the page is scanned again next
                        // time.
                        Screen.loadedFlags[Screen.currentPage] = (byte) n3;
                        setLoaded(Screen.currentPage, true);
                        break;
                    }
                }
                else {
                    // Records other than command 11 are skipped by size to stay aligned.
                    Screen.position += Screen.commandSizes[Screen.command];
                }
                ++n3;
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final int selectPage2 = selectPage(n);
        int n5 = 0;
        while (Screen.position < selectPage2) {
            readCommand(n5);
            if (Screen.command == 7) {
                readCommandArgs(7);
                // Each sub-page number is written as one byte and read back unsigned below.
                byteArrayOutputStream.write(Screen.subPage);
            }
            else {
                Screen.position += Screen.commandSizes[Screen.command];
            }
            ++n5;
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        for (int i = 0; i < byteArray.length; ++i) {
            // Runs after the walk because the recursive call reselects pages and moves the cursor.
            parseBytes(0xFF & byteArray[i]);
        }
    }

    public static void markLoaded(final int n) {
        setLoaded(n, true);
    }

    /**
     * A positive flag is negated, for example 4 becomes -4; a flag of 0 or below is left as it is.
     */
    private static void setLoaded(final int n, final boolean b) {
        if (Screen.loadedFlags[n] > 0) {
            Screen.loadedFlags[n] = (byte) -Screen.loadedFlags[n];
        }
    }
}
