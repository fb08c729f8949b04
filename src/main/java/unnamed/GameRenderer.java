/*
 * Provides the drawing, resource and timing services of a MIDP game around one shared Graphics.
 * Text is drawn either with a native Font or from a bitmap glyph sheet whose widths come from a
 * .fnt table. Images and sprite frames are drawn with hand-applied anchors and optional mirrored
 * strip drawing. Images and fonts load from jar resources, and images fall back to a packed file
 * whose index openResources must read first. Text reading uses one shared stream and buffer, so
 * openTextFile, readByte or readLine, and closeTextFile must run in sequence and must not overlap
 * another load. It also keeps a pause-adjusted clock, paces frames in endFrame, builds an integer
 * cosine table and wraps a RecordStore.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds mutable shared state such as the current font, stream position and clip stack, and nothing
 * here is synchronized.
 */
public final class GameRenderer {
    public GameCanvas canvas;

    /**
     * Never assigned in this class, yet every drawing, clip and font method uses it, so the owner
     * must set it before any of them runs.
     */
    public Graphics graphics;

    /**
     * Receives any drawString call whose flags use bits above the low 16.
     */
    public Painter textRenderer;

    /**
     * red, green and blue are written only by unpackRgb, each in 0..255.
     */
    public int red;

    public int green;

    public int blue;

    private Font[] fonts = new Font[7];

    private Image[] fontImages = new Image[7];

    /**
     * Per-font tables of 112 glyph widths filled by loadFont; charOffsets holds each glyph's x
     * start within its row of eight, the sum of the widths before it in that row.
     */
    public short[][] charWidths = new short[7][];

    public short[][] charOffsets = new short[7][];

    /**
     * Line height per slot: the native font height, or for a bitmap font the sheet height divided
     * by 15.
     */
    public short[] fontHeights = new short[7];

    public int currentFont = 0;

    public int fontHeight;

    /**
     * Half of fontHeight, which drawString subtracts when centring text vertically.
     */
    public int fontOffset;

    /**
     * Next free slot of the six-entry clip stack; it wraps around, so more than six nested pushes
     * overwrite the oldest saved clip.
     */
    public int clipStackIndex = 0;

    public int[] clipStackX = new int[6];

    public int[] clipStackY = new int[6];

    public int[] clipStackWidth = new int[6];

    public int[] clipStackHeight = new int[6];

    /**
     * Shared scratch array: it holds the current chunk of a streamed text file, the counting reads
     * of readStreamLength, and the bytes returned by readResourceBytes, so each of these replaces
     * what the others left.
     */
    public byte[] buffer = null;

    /**
     * Whole PNG file being patched by loadPngImage; it stays in place so a later call with flag 2
     * can decode it again with another palette.
     */
    public byte[] imageBuffer = null;

    public int bufferSize = 1024;

    public InputStream inputStream;

    public boolean endOfFile = false;

    public String encoding;

    /**
     * readPos counts bytes consumed from the open text file, bufferEnd counts bytes loaded from
     * the stream so far, and bufferOffset maps readPos to an index in buffer, as readByte shows.
     */
    public int readPos = 0;

    public int fileLength = 0;

    public int bufferEnd = 0;

    public int bufferOffset = 0;

    public int languageCount = 0;

    public int languageIndex = 1;

    public int lineCount;

    /**
     * Milliseconds gained (positive) or lost (negative) against the target frame time, accumulated
     * by endFrame.
     */
    public long frameDebt;

    public long frameStart;

    /**
     * False while endFrame lets frames run late without waiting.
     */
    public boolean onTime;

    public static boolean isSmallScreen = false;

    public Random random = new Random();

    public int screenWidth;

    public int screenHeight;

    public int halfWidth;

    public int halfHeight;

    /**
     * Image slots addressed by the int handles that the draw and size methods take.
     */
    public Image[] images = new Image[512];

    public int textY = 0;

    /**
     * Frame rectangles within their sheet image, indexed by frameBase[image] plus the frame number
     * in drawImageAligned.
     */
    public short[] frameOffsetX = new short[256];

    public short[] frameOffsetY = new short[256];

    public short[] frameWidth = new short[256];

    public short[] frameHeight = new short[256];

    /**
     * First index in the frame tables for each of the first 64 image slots.
     */
    public short[] frameBase = new short[64];

    public String resourcePath;

    /**
     * Parallel arrays from openResources: entry i names a packed file and gives its byte offset
     * and size within the pack at resourcePath.
     */
    public String[] resourceNames;

    public int[] resourceSizes;

    public int[] resourceOffsets;

    public boolean paused = false;

    public boolean needsRedraw = true;

    /**
     * pausedTotal is the summed length of all finished pauses; pauseStart is the pause-adjusted
     * time at which the current pause began.
     */
    public long pauseStart;

    public long pausedTotal = 0L;

    /**
     * Cosine of 0..90 degrees scaled to the radius passed to initCosTable, which is 128 from the
     * constructor; cos derives the other quadrants.
     */
    public int[] cosTable = new int[91];

    public int modRemainder = 0;

    /**
     * Counts frames since fpsTimer last passed a full second, and is reset to zero at each
     * rollover.
     */
    public int fpsCounter = 0;

    public int fpsTimer = 0;

    /**
     * CRC-32 lookup table, built on first use by crcUpdate.
     */
    private static long[] crcTable = new long[256];

    private boolean crcReady = false;

    public long seedTime = 0L;

    public long cosScale = 0L;

    public RecordStore recordStore;

    /**
     * The order matters: initDisplay reads the canvas size, the cosine table is built at radius
     * 128, and font slot 0 becomes the native system font (plain, small), so text can be drawn
     * before any bitmap font is loaded.
     */
    public GameRenderer(GameCanvas game) {
        System.out.println("Init Serv....");
        canvas = game;
        initDisplay();
        resetFrameTimer();
        initCosTable(128);
        setupFont(0, 0, 0, 8);
    }

    public final void initDisplay() {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // A reported height of 146 is treated as a 160-pixel screen and sets the static
        // small-screen flag; halfHeight below then uses 160.
        if (screenHeight == 146) {
            isSmallScreen = true;
            screenHeight = 160;
        }

        // The random generator is seeded from the wall clock, and seedTime keeps that seed.
        seedTime = new Date().getTime();
        random.setSeed(seedTime);
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    /**
     * A slot with no native Font leaves the Graphics font as it was and switches text to the
     * bitmap path, because drawString and stringWidth test fonts[currentFont] for null.
     */
    public final void selectFont(int fontIndex) {
        if (fonts[fontIndex] != null) {
            graphics.setFont(fonts[fontIndex]);
        }

        fontHeight = fontHeights[fontIndex];
        fontOffset = fontHeight >> 1;
        currentFont = fontIndex;
    }

    // Loads a bitmap font image and its ".fnt" table of character widths
    public final void loadFont(int index, String name) {
        // Clearing the native font makes this slot use the bitmap path in drawString and
        // stringWidth.
        fonts[index] = null;
        fontImages[index] = loadImageAsset(name, 0);

        charWidths[index] = new short[112];
        charOffsets[index] = new short[112];
        // The sheet holds 15 rows of glyphs, so a sheet 150 pixels tall gives 10-pixel lines.
        fontHeights[index] = (short) (fontImages[index].getHeight() / 15);

        // The width table has the image's name with its last three characters replaced, so
        // font.png reads font.fnt; the name must end in a three-letter extension.
        openTextFile(name.substring(0, name.length() - 3) + "fnt");

        // Reads 14 rows of 8 one-byte widths, 112 glyphs for codes 32 upward; x_off restarts at
        // zero for each row, so widths 5, 6 and 4 give offsets 0, 5 and 11.
        int idx = 0, char_idx = 0;
        for (; char_idx < 14; char_idx++) {
            for (int x_off = 0, block = 0; block < 8; block++, idx++) {
                charWidths[index][idx] = (short) readByte();
                charOffsets[index][idx] = (short) x_off;
                x_off += charWidths[index][idx];
            }
        }

        closeTextFile();
    }

    // Maps Latin-1 accented letters to their base letter; a few symbols map to extra glyphs 128..133
    private static int toBaseLetter(int char_code) {
        // Codes outside every listed range, plain ASCII included, come back unchanged; for example
        // 233 gives 'e' and 223 gives 133.
        char base = (char) char_code;
        if (((char_code >= 192) & (char_code <= 197))) {
            base = 'A';
        } else if (((char_code >= 199) & (char_code <= 199))) {
            base = 'C';
        } else if (((char_code >= 200) & (char_code <= 203))) {
            base = 'E';
        } else if (((char_code >= 204) & (char_code <= 207))) {
            base = 'I';
        } else if (((char_code >= 209) & (char_code <= 209))) {
            base = 'N';
        } else if (((char_code >= 210) & (char_code <= 214))) {
            base = 'O';
        } else if (((char_code >= 217) & (char_code <= 220))) {
            base = 'U';
        } else if (((char_code >= 221) & (char_code <= 221))) {
            base = 'Y';
        } else if (((char_code >= 224) & (char_code <= 229))) {
            base = 'a';
        } else if (((char_code >= 231) & (char_code <= 231))) {
            base = 'c';
        } else if (((char_code >= 232) & (char_code <= 235))) {
            base = 'e';
        } else if (((char_code >= 236) & (char_code <= 239))) {
            base = 'i';
        } else if (((char_code >= 241) & (char_code <= 241))) {
            base = 'n';
        } else if (((char_code >= 242) & (char_code <= 246))) {
            base = 'o';
        } else if (((char_code >= 249) & (char_code <= 252))) {
            base = 'u';
        } else if (((char_code >= 253) & (char_code <= 255))) {
            base = 'y';
        } else if (char_code == 161) {
            base = 128;
        } else if (char_code == 181) {
            base = 129;
        } else if (char_code == 198) {
            base = 130;
        } else if (char_code == 230) {
            base = 131;
        } else if (char_code == 191) {
            base = 132;
        } else if (char_code == 223) {
            base = 133;
        }
        return base;
    }

    /**
     * Returns the code of the accent glyph to overlay on the base letter, or 0 when the character
     * has no accent; for example 233 gives 137, which drawBitmapString turns into glyph index 105.
     */
    private static int accentOffset(int char_code) {
        int offset = 0;
        if ((
            (char_code == 192)
                | (char_code == 200)
                | (char_code == 204)
                | (char_code == 210)
                | (char_code == 217)
                | (char_code == 224)
                | (char_code == 232)
                | (char_code == 236)
                | (char_code == 242)
                | (char_code == 249))) {
            offset = 136;
        } else if ((
            (char_code == 193)
                | (char_code == 201)
                | (char_code == 205)
                | (char_code == 211)
                | (char_code == 218)
                | (char_code == 221)
                | (char_code == 225)
                | (char_code == 233)
                | (char_code == 237)
                | (char_code == 243)
                | (char_code == 250)
                | (char_code == 253))) {
            offset = 137;
        } else if ((
            (char_code == 194)
                | (char_code == 202)
                | (char_code == 206)
                | (char_code == 212)
                | (char_code == 219)
                | (char_code == 226)
                | (char_code == 234)
                | (char_code == 238)
                | (char_code == 244)
                | (char_code == 251))) {
            offset = 138;
        } else if (((char_code == 199) | (char_code == 231))) {
            offset = 139;
        } else if ((
            (char_code == 196)
                | (char_code == 203)
                | (char_code == 207)
                | (char_code == 214)
                | (char_code == 220)
                | (char_code == 228)
                | (char_code == 235)
                | (char_code == 239)
                | (char_code == 246)
                | (char_code == 252)
                | (char_code == 255))) {
            offset = 140;
        } else if (((char_code == 197) | (char_code == 229))) {
            offset = 141;
        } else if ((
            (char_code == 195)
                | (char_code == 209)
                | (char_code == 213)
                | (char_code == 227)
                | (char_code == 241)
                | (char_code == 245)
                | (char_code == 234)
                | (char_code == 238)
                | (char_code == 244)
                | (char_code == 251))) {
            offset = 142;
        }
        return offset;
		/* accent offsets: grave(0x88), acute(0x89),
		 * circumflex(0x8A), cedilla(0x8B), umlaut(0x8C), ring(0x8D), tilde(0x8E) */
    }

    // Draws a string glyph by glyph from the current bitmap font
    private void drawBitmapString(String text, int x, int y, int flags) {
        // The anchor bits follow the Graphics constants: 0x40 baseline, 0x20 bottom, 1 horizontal
        // centre and 8 right.
        int height = fontHeights[currentFont];
        int idx = 0;
        int len = text.length();
        // For a baseline anchor, y moves up by the value stored for glyph 111, the last entry of
        // the font's table.
        if ((flags & 0x40) != 0) {
            y -= charWidths[currentFont][111];
        } else if ((flags & 0x20) != 0) {
            y -= height;
        }
        if ((flags & 1) != 0) {
            x -= stringWidth(text) >> 1;
        }

        // Each glyph is drawn by clipping to its cell and drawing the whole sheet shifted so that
        // the cell lands at x,y; the caller's clip is saved here and restored after the loop.
        pushClip();
        // Right-anchored text is laid out backwards from x, moving x left by each glyph's width
        // before drawing it.
        if ((flags & 8) != 0) {
            int char_idx;
            for (idx = len - 1; idx >= 0; idx--) {
                int accent_off;
                // Codes above 128 are split into a base letter and an accent; the accent glyph is
                // drawn first, half a line higher, with a clip two lines tall so it can sit above
                // the letter.
                if ((char_idx = text.charAt(idx)) > 128) {
                    accent_off = accentOffset(char_idx) - 32;
                    char_idx = toBaseLetter(char_idx) - 32;
                    x -= charWidths[currentFont][char_idx];
                    if (accent_off > 0) {
                        graphics.setClip(
                            x, y - (height >> 1),
                            charWidths[currentFont][accent_off], height << 1);
                        // Glyph index i sits in row i>>3 of the sheet, so the sheet is drawn i>>3
                        // line heights higher; 'A' (65) is index 33, row 4, drawn 4*height above y
                        // and charOffsets[33] to the left.
                        graphics.drawImage(fontImages[currentFont],
                            x - charOffsets[currentFont][accent_off],
                            y - (accent_off >> 3) * height - (height >> 1), 20);
                    }
                } else {
                    char_idx -= 32;
                    x -= charWidths[currentFont][char_idx];
                }
                graphics.setClip(x, y, charWidths[currentFont][char_idx], height);
                graphics.drawImage(fontImages[currentFont],
                    x - charOffsets[currentFont][char_idx],
                    y - (char_idx >> 3) * height, 20);
            }
        } else {
            // Left-aligned or centred text advances x by each base glyph's width; accents add no
            // width.
            for (int char_idx; idx < len; idx++) {
                int accent_off;
                if ((char_idx = text.charAt(idx)) > 128) {
                    accent_off = accentOffset(char_idx) - 32;
                    char_idx = toBaseLetter(char_idx);
                    if (accent_off > 0) {
                        graphics.setClip(
                            x, y - (height >> 1),
                            charWidths[currentFont][accent_off], height << 1);
                        graphics.drawImage(fontImages[currentFont],
                            x - charOffsets[currentFont][accent_off],
                            y - (accent_off >> 3) * height - (height >> 1), 20);
                    }
                }
                char_idx -= 32;
                graphics.setClip(x, y, charWidths[currentFont][char_idx], height);
                graphics.drawImage(fontImages[currentFont],
                    x - charOffsets[currentFont][char_idx],
                    y - (char_idx >> 3) * height, 20);
                x += charWidths[currentFont][char_idx];
            }
        }
        popClip();
    }

    /**
     * The arguments go straight to Font.getFont as face, style and size, and the slot's line
     * height becomes that font's height.
     */
    public final void setupFont(int fontIdx, int face, int style, int size) {
        fonts[fontIdx] = Font.getFont(face, style, size);
        fontHeights[fontIdx] = (short) fonts[fontIdx].getHeight();
    }

    /**
     * Vertical centring (2) becomes top (0x10) with y raised by half the line height, because
     * Graphics.drawString does not accept a vertical-centre anchor.
     */
    public final void drawString(String text, int x, int y, int flags) {
        if ((flags & 2) != 0) {
            flags &= -3;
            flags |= 0x10;
            y -= fontOffset;
        }
        // textY keeps the final top y for callers.
        textY = y;
        // Any flag bit above the low 16 sends the text to the Painter with the adjusted flags.
        if ((flags & ~0xffff) != 0) {
            textRenderer.drawWrappedText(text, x, y, flags);
        } else if (fonts[currentFont] == null) {
            drawBitmapString(text, x, y, flags);
        } else {
            graphics.drawString(text, x, y, flags);
        }
    }

    /**
     * palette holds RGB triples; an .act file fills 256 entries, so the array must hold at least
     * 768 bytes.
     */
    public final void loadPalette(String fileName, byte[] palette) {
        // check if file extension is "ACT"
        String ext = fileName.substring(fileName.length() - 3, fileName.length()).toLowerCase();

        // Any other extension is read as a PNG with flags 9, the palette path plus the copy-out
        // bit, so loadPngImage copies the PLTE bytes into palette and returns no image.
        if (ext.compareTo("act") != 0) {
            decodeImage(fileName, palette, 9);
        } else {
            openTextFile(fileName);
            int i = 0;

            try {
                // Each entry is three bytes in red, green, blue order.
                for (; i < 256; i++) {
                    int r = readByte();
                    int g = readByte();
                    int b = readByte();
                    palette[i * 3 + 0] = (byte) r;
                    palette[i * 3 + 1] = (byte) g;
                    palette[i * 3 + 2] = (byte) b;
                }
            } catch (NumberFormatException e) {
            }

            closeTextFile();
        }
    }

    /**
     * Dropping the old image and running the collector first frees its memory before the new one
     * is decoded.
     */
    public final void loadImageDirect(int index, String name) {
        images[index] = null;
        System.gc();
        images[index] = loadImageAsset(name, 0);
    }

    /**
     * Like loadImageDirect but passes flags on; loadImageAsset clears bit 0, so the PNG palette
     * path is never taken here.
     */
    public final void loadImage(int index, String name, int flags) {
        images[index] = null;
        System.gc();
        images[index] = loadImageAsset(name, flags);
    }

    /**
     * With flag 1 the PNG palette is replaced by palette before decoding, and flag 2 reuses the
     * PNG already held in imageBuffer.
     */
    public final void loadImageWithPalette(int index, String name, byte[] palette, int flags) {
        images[index] = null;
        System.gc();
        images[index] = decodeImage(name, palette, flags);
    }

    /**
     * Clears bit 0 and passes no palette, so decoding is a plain Image.createImage or a pack
     * lookup.
     */
    private Image loadImageAsset(String name, int flags) {
        return decodeImage(name, null, flags & -2);
    }

    // Loads an image from the jar, falling back to the resource pack
    private Image decodeImage(String filename, byte[] palette, int flags) {
        Image img = null;

        try {
            // Jar paths are lowercased; only an IOException leads to the pack lookup, which uses
            // the name as given.
            if ((flags & 1) != 0) {
                img = loadPngImage(filename.toLowerCase(), palette, flags);
            } else {
                img = Image.createImage(filename.toLowerCase());
            }

            System.out.println("LoadBob Successful: " + filename);
        } catch (IOException e) {
            byte[] resData;

            // readResourceBytes strips directories, so a name found in the pack loads from there
            // whatever jar path it was given.
            if ((resData = readResourceBytes(filename)) != null) {
                try {
                    img = Image.createImage(resData, 0, resData.length);
                    System.out.println("LoadBob Successful From Res: " + filename);
                } catch (Exception e1) {
                    System.out.println("LoadBob Failed From Res: " + filename);
                }
            } else {
                System.out.println("LoadBob Failed From Res: " + filename);
            }
        }
        // Null when both sources fail.
        return img;
    }

    public final int imageHeight(int image) {
        return images[image].getHeight();
    }

    public final int imageWidth(int image) {
        return images[image].getWidth();
    }

    /**
     * Without the 0x300 mirror bits this is a plain Graphics.drawImage with the caller's anchor;
     * otherwise drawImageAligned applies the anchor itself.
     */
    public final void drawImage(int image, int x, int y, int anchor) {
        if ((anchor & 0x300) == 0) {
            graphics.drawImage(images[image], x, y, anchor);
            return;
        }
        drawImageAligned(image, -1, x, y, anchor);
    }

    /**
     * frame -1 draws the whole image; any other frame is looked up at frameBase[image] + frame and
     * drawn by clipping to its rectangle and shifting the sheet by the frame's offset.
     */
    public final void drawImageAligned(int image, int frame, int x, int y, int anchor) {
        short ox = 0, oy = 0;
        int cw = 0, ch = 0, lastX = 0, lastY = 0;
        if (frame == -1) {
            cw = imageWidth(image);
            ch = imageHeight(image);
        } else {
            frame += frameBase[image];
            ox = frameOffsetX[frame];
            oy = frameOffsetY[frame];
            cw = frameWidth[frame];
            ch = frameHeight[frame];
        }

        // The anchor bits are applied by hand (1 centre, 8 right, 2 vertical centre, 0x20 bottom),
        // so the final draws use top-left.
        if ((anchor & 1) != 0) {
            x -= cw >> 1;
        } else if ((anchor & 8) != 0) {
            x -= cw;
        }

        if ((anchor & 2) != 0) {
            y -= ch >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= ch;
        }

        // Bit 0x400 intersects the frame rectangle with the current clip instead of replacing it;
        // lastX and lastY then record how far the old clip starts inside the frame, which the
        // mirrored draw needs.
        if ((anchor & 0x300) != 0 || frame != -1) {
            if ((anchor & 0x400) != 0) {
                lastX = graphics.getClipX() - x;
                lastY = graphics.getClipY() - y;
                if (lastX < 0)
                    lastX = 0;
                if (lastY < 0)
                    lastY = 0;
                graphics.clipRect(x, y, cw, ch);
            } else {
                graphics.setClip(x, y, cw, ch);
            }
        }

        // A plain frame draw leaves the clip set to the frame rectangle afterwards.
        if ((anchor & 0x300) == 0) {
            graphics.drawImage(images[image], x - ox, y - oy, 20);
            return;
        }

        // The clip read back here is the frame rectangle, possibly cut by the old clip, and it is
        // restored at the end.
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        Image bmp = images[image];

        if ((anchor & 0x100) != 0) { // Blind Vertical
            // Each one-pixel column draws the whole image two pixels further right, so screen
            // column i shows image column x+ox+cw-1-i and the frame appears mirrored left to
            // right; with x=10, ox=0 and cw=4, columns 10..13 show image columns 3..0, and lastX
            // doubled keeps this right when the clip starts later.
            int col = cx + clipW;
            int dx = x - ox - cw + 1 + (lastX << 1);
            int dy = y - oy;
            for (int i = cx; i < col; i++) {
                graphics.setClip(i, cy, 1, clipH);
                graphics.drawImage(bmp, dx, dy, 20);
                dx += 2;
            }
        } else if ((anchor & 0x200) != 0) { // Blind Horizontal
            // The same method by rows: each one-pixel row moves the image down two pixels, so the
            // frame appears flipped top to bottom; bit 0x100 wins when both bits are set.
            int row = cy + clipH;
            int dx = x - ox;
            int dy = y - oy - ch + 1 + (lastY << 1);
            for (int j = cy; j < row; j++) {
                graphics.setClip(cx, j, clipW, 1);
                graphics.drawImage(bmp, dx, dy, 20);
                dy += 2;
            }
        }
        graphics.setClip(cx, cy, clipW, clipH);
    }

    // Reads the pack's index: 32-byte space-padded names, each followed by offset and size
    public final void openResources(String table) {
        // The first 32 bytes are the first entry's name and the next int is that entry's data
        // offset; since the data follows the index of 40-byte entries, that offset divided by 40
        // is the entry count, so 400 gives 10.
        byte[] nameBuffer = new byte[32];
        resourcePath = table;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));

        try {
            dis.skip(32);
            int count = dis.readInt() / 40;
            dis.close();
            resourceNames = new String[count];
            resourceOffsets = new int[count];
            resourceSizes = new int[count];
            // The stream is reopened to read the index from its start.
            dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));

            for (int i = 0; i < count; i++) {
                int rc = 0;
                int offset = 0;
                int remaining = nameBuffer.length;
                // Repeats the read until one call returns the whole remaining length, adding up
                // partial counts.
                while ((rc = dis.read(nameBuffer, offset, remaining)) != remaining) {
                    remaining -= rc;
                    offset += rc;
                }
                int length = nameBuffer.length;
                // Trailing spaces are trimmed, so a name of all spaces becomes empty.
                for (int k = nameBuffer.length - 1; k >= 0; k--) {
                    if (nameBuffer[k] != ' ')
                        break;
                    length = k;
                }
                resourceNames[i] = new String(nameBuffer, 0, length);
                resourceOffsets[i] = dis.readInt();
                resourceSizes[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception ex) {
            try {
                dis.close();
            } catch (Exception ex2) {
            }
        }
    }

    // Looks up the file name (without directories) in the resource index and reads its bytes from the pack
    private byte[] readResourceBytes(String fileName) {
        // "/gfx/hero.png" becomes "hero.png"; matching is case-sensitive, and with duplicate names
        // the last entry wins.
        int index = -1;
        int lastSlash = 0;
        for (int i = 0; i < fileName.length(); i++)
            if (fileName.charAt(i) == '/')
                lastSlash = i + 1;

        fileName = fileName.substring(lastSlash);

        for (int i = 0; i < resourceNames.length; i++) {
            if (resourceNames[i].equals(fileName)) {
                index = i;
            }
        }

        if (index < 0)
            return null;

        // The bytes land in the shared buffer field, which is also returned, so a later stream
        // read overwrites them.
        buffer = new byte[resourceSizes[index]];
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        int rc = 0;
        int offset = 0;
        int remaining = buffer.length;
        try {
            // One skip call moves to the entry's offset; read errors are swallowed and the array
            // is returned as far as it was filled.
            dis.skip(resourceOffsets[index]);
            while ((rc = dis.read(buffer, offset, remaining)) != remaining) {
                remaining -= rc;
                offset += rc;
            }
            dis.close();
        } catch (Exception ex) {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        return buffer;
    }

    /**
     * Wall-clock milliseconds minus the total time spent paused.
     */
    private long elapsedMillis() {
        return System.currentTimeMillis() - pausedTotal;
    }

    /**
     * Repeated calls are ignored; canvas.initPhase is set to 0 when a pause begins.
     */
    public final void pause() {
        if (!paused) {
            paused = true;
            canvas.initPhase = 0;
            pauseStart = elapsedMillis();
        }
    }

    public final void resume() {
        if (paused) {
            paused = false;
            // Adds this pause's length: a pause that begins at adjusted time 10000 and resumes
            // 3000 ms later adds 3000 to pausedTotal.
            pausedTotal += elapsedMillis() - pauseStart;
        }
    }

    private static int min(int a, int b) {
        if (a < b)
            return a;
        return b;
    }

    /**
     * Returns the cosine scaled by the table radius: angles outside 0..360 are reduced with mod,
     * then folded into 0..90 by quadrant symmetry; at radius 128, cos(200) is -cosTable[20] and
     * cos(-30) becomes cos(330), which is cosTable[30].
     */
    public final int cos(int degrees) {
        if ((degrees < 0) | (degrees > 360))
            degrees = mod(degrees, 360);
        if (degrees > 270)
            return cosTable[360 - degrees];
        if (degrees > 180)
            return -cosTable[degrees - 180];
        if (degrees > 90)
            return -cosTable[180 - degrees];
        return cosTable[degrees];
    }

    /**
     * sin(d) is cos(d - 90), so sin(90) is cosTable[0], 128 at radius 128.
     */
    public final int sin(int degrees) {
        degrees -= 90;
        return cos(degrees);
    }

    /**
     * Sets five anchor entries as whole percentages of radius and fills the gaps by straight
     * lines; at 128 the anchors are 128, 117, 89, 47 and 0 at 0, 22, 45, 68 and 90 degrees.
     */
    private void initCosTable(int radius) {
        cosTable[0] = 100 * radius / 100;
        cosTable[22] = 92 * radius / 100;
        cosTable[45] = 70 * radius / 100;
        cosTable[68] = 37 * radius / 100;
        cosTable[90] = 0 * radius / 100;
        fillCosRange(0, 22);
        fillCosRange(22, 45);
        fillCosRange(45, 68);
        fillCosRange(68, 90);
    }

    // Linearly interpolates the table entries between two known points
    private void fillCosRange(int start, int end) {
        int start_cos = cosTable[start];
        int end_cos = cosTable[end];
        int angle_range = end - start;
        // cosScale is set only for the segment starting at 0, and it is added and then subtracted
        // below, so it does not change the result.
        if (start < 1 || start > 360) {
            cosScale = 1085;
            for (int i = 1; i <= 3; i++)
                cosScale <<= 10;
        }
        // Integer interpolation truncates toward zero: between 128 at 0 and 117 at 22, entry 11 is
        // 128 + (-11*11)/22 = 128 - 5 = 123.
        for (int k = start + 1; k < end; k++) {
            int delta_cos = end_cos - start_cos;
            cosTable[k] = (int) (start_cos + cosScale + (delta_cos * (k - start) / angle_range) - cosScale);
        }
    }

    /**
     * Returns -1 for text that is not a decimal int, so a parsed -1 cannot be told apart from a
     * failure.
     */
    public static int parseNumber(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Unlike %, the result for a positive y lies in 0..y-1: mod(-7, 3) gives -7 - (-2*3) = -1,
     * then adds 3 for 2; y must not be 0.
     */
    public final int mod(int x, int y) {
        modRemainder = x - x / y * y;
        if (modRemainder < 0)
            modRemainder += y;
        return modRemainder;
    }

    public static int sign(int value) {
        if (value > 0)
            return 1;
        if (value < 0)
            return -1;
        return 0;
    }

    public static int abs(int value) {
        if (value > 0)
            return value;
        return -value;
    }

    /**
     * Called by the constructor; calling it again starts measuring afresh and clears any debt.
     */
    public final void resetFrameTimer() {
        frameStart = System.currentTimeMillis();
        frameDebt = 0L;
        onTime = true;
    }

    // Waits out the rest of the frame time while running ahead, and counts frames per second
    public final void endFrame(int frameTimeMs) {
        // With frameTimeMs 50, a frame that took 30 ms adds 20 to the debt, so the loop waits
        // until 50 ms have passed and the debt clears; a 70 ms frame makes it -20 and turns onTime
        // off, and frames then run without waiting until the debt turns positive or drops below
        // -50, which resets it.
        long elapsedTime = System.currentTimeMillis() - frameStart;
        frameDebt += frameTimeMs - elapsedTime;

        if (onTime) {
            fpsCounter++;
            if (frameDebt > 0L) {
                // Busy-waits with Thread.yield rather than sleeping.
                while (System.currentTimeMillis() - frameStart < frameTimeMs)
                    Thread.yield();

                frameDebt = 0L;
            } else if (frameDebt < 0L) {
                onTime = false;
            }
        } else if (frameDebt > 0L) {
            onTime = true;
            frameDebt = 0L;
        } else if (frameDebt < -frameTimeMs) {
            onTime = true;
            frameDebt = 0L;
        }
        // fpsTimer adds whole frame durations, waits included, and keeps the remainder past 1000;
        // fpsCounter counts only frames that were on time and restarts at each rollover.
        fpsTimer += System.currentTimeMillis() - frameStart;
        if (fpsTimer > 1000) {
            fpsTimer -= 1000;
            fpsCounter = 0;
        }
        // The next frame is measured from now, after any wait.
        frameStart = System.currentTimeMillis();
    }

    /**
     * Measures a jar resource by reading it to the end through the shared buffer and closing it;
     * the stream cannot be rewound, so callers reopen it afterwards. Returns 0 when the resource
     * is missing or unreadable.
     */
    private int readStreamLength(String path) {
        int len = 0;
        int rc = -2;
        buffer = null;
        inputStream = null;
        System.gc();
        buffer = new byte[bufferSize];
        inputStream = getClass().getResourceAsStream(path.toLowerCase());

        if (inputStream == null)
            return 0;

        try {
            // Stops at end of stream or at a read that returns 0.
            while (rc != -1 && rc != 0) {
                if ((rc = inputStream.read(buffer)) != -1)
                    len += rc;
            }
            inputStream.close();
        } catch (IOException ex) {
            inputStream = null;
            return 0;
        }
        return len;
    }

    /**
     * Only probes for the lowercased jar resource, leaving the stream open and buffer newly
     * allocated.
     */
    private boolean openResource(String path) {
        buffer = null;
        inputStream = null;
        System.gc();
        buffer = new byte[bufferSize];
        inputStream = getClass().getResourceAsStream(path.toLowerCase());

        if (inputStream == null)
            return false;
        return true;
    }

    /**
     * Builds the standard reflected CRC-32 table from the polynomial 0xEDB88320, one entry per
     * byte value.
     */
    private void buildCrcTable() {
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            crcTable[i] = c;
        }
        crcReady = true;
    }

    private long crcUpdate(long crc, byte[] data, int offset, int end) {
        long c = crc;
        if (!crcReady)
            buildCrcTable();
        // For each byte, the low byte of c XOR the data byte picks a table entry, which is XORed
        // with c shifted right by 8.
        for (int k = offset; k < end; k++)
            c = crcTable[(int) ((c ^ data[k]) & 0xFFL)] ^ c >> 8;
        return c;
    }

    /**
     * Covers data[offset] up to but not including data[end], with the usual all-ones start and
     * final inversion used for PNG chunk CRCs.
     */
    private long crc32(byte[] data, int offset, int end) {
        return crcUpdate(0xFFFFFFFFL, data, offset, end) ^ 0xFFFFFFFFL;
    }

    // Loads a PNG and replaces its PLTE palette (or, with flag 8, copies it out), rewriting the chunk CRC
    private Image loadPngImage(String filename, byte[] palette, int flags) {
        int rc = 0;
        int size = 0;

        // Flag 2 skips loading and patches whatever imageBuffer already holds; otherwise the file
        // comes from the jar, or from the pack when the jar lacks it.
        if ((flags & 2) == 0) {
            if (!openResource(filename)) {
                imageBuffer = readResourceBytes(filename);

                if (imageBuffer == null)
                    return null;
            } else {
                // The probe stream is closed and the length measured in a second pass, so the
                // array can be sized exactly before a third stream fills it.
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
                if ((size = readStreamLength(filename)) == 0)
                    return null;
                imageBuffer = new byte[size];
                inputStream = getClass().getResourceAsStream(filename);
                int offset = 0;

                try {
                    for (int remaining = size; offset < size; offset += rc) {
                        rc = inputStream.read(imageBuffer, offset, remaining - offset);
                    }
                    inputStream.close();
                } catch (IOException ex) {
                    return null;
                }
            }
        }
        int length = imageBuffer.length;
        int bytes_count = 0;
        int color_count = 0;
        int pcount = 0;
        // Scans for the chunk type PLTE; color_count is recomputed from the two bytes before the
        // current position, so when 'P' matches it holds the low 16 bits of the chunk length
        // divided by 3, and a length of 48 gives 16 colors. After 'E', the loop's own increment
        // leaves bytes_count at the first palette byte.
        for (bytes_count = 0;
             bytes_count < imageBuffer.length && pcount < 4; bytes_count++) {
            if (bytes_count > 1)
                color_count = ((imageBuffer[bytes_count - 1] & 0xFF) + ((imageBuffer[bytes_count - 2] & 0xFF) << 8)) / 3;
            if (imageBuffer[bytes_count] == 80) {
                pcount = 1;
                bytes_count++;
                if (imageBuffer[bytes_count] == 76) {
                    pcount++;
                    bytes_count++;
                    if (imageBuffer[bytes_count] == 84) {
                        pcount++;
                        bytes_count++;
                        if (imageBuffer[bytes_count] == 69) {
                            pcount++;
                        }
                    }
                }
            }
        }
        int plte_location = bytes_count;
        // Copies only as many bytes as both the PNG palette and the palette array hold.
        int plte_len = min(palette.length, color_count * 3);

        // With flag 8 the palette is copied out and no image is made.
        if ((flags & 8) != 0) {
            for (int k = 0; k < plte_len; k++) {
                palette[k] = imageBuffer[plte_location + k];
            }
            return null;
        }

        for (int k = 0; k < plte_len; k++) {
            imageBuffer[plte_location + k] = palette[k];
        }

        // The CRC covers the four type bytes and the full palette data, then is written big-endian
        // right after the data, where the chunk CRC sits; with 16 colors it goes at plte_location
        // + 48.
        long crc = crc32(imageBuffer, plte_location - 4, plte_location + color_count * 3);
        imageBuffer[plte_location + color_count * 3 + 0] = (byte) ((crc & 0xff000000) >> 24);
        imageBuffer[plte_location + color_count * 3 + 1] = (byte) ((crc & 0x00ff0000) >> 16);
        imageBuffer[plte_location + color_count * 3 + 2] = (byte) ((crc & 0x0000ff00) >> 8);
        imageBuffer[plte_location + color_count * 3 + 3] = (byte) ((crc & 0x000000ff));

        Image newimg;
        try {
            // Any decode failure gives null.
            newimg = Image.createImage(imageBuffer, 0, length);
        } catch (Exception ex) {
            newimg = null;
        }
        return newimg;
    }

    /**
     * Resets the reader state and sets the encoding to ISO-8859-1, measures the file (which uses
     * up one stream) and opens a new one for reading; returns false for a missing or empty file.
     */
    public final boolean openTextFile(String path) {
        endOfFile = false;
        encoding = "ISO-8859-1";
        bufferEnd = 0;
        readPos = 0;
        bufferOffset = 0;
        inputStream = null;
        fileLength = readStreamLength(path.toLowerCase());

        if (fileLength == 0)
            return false;

        inputStream = getClass().getResourceAsStream(path.toLowerCase());

        if (inputStream == null)
            return false;
        buffer = new byte[bufferSize];
        return true;
    }

    /**
     * Closes the stream and drops the buffer, so the next openTextFile starts from a clean state.
     */
    public final void closeTextFile() {
        try {
            inputStream.close();
            endOfFile = false;
        } catch (IOException ex) {
        }

        endOfFile = false;
        buffer = null;
        readPos = 0;
        bufferEnd = 0;
        bufferOffset = 0;
        System.gc();
    }

    /**
     * Returns the next byte as a signed value, -1 at end of stream, or 0 if the read throws; when
     * readPos passes bufferEnd, the next chunk is read into buffer and bufferOffset is set so that
     * readPos - bufferOffset + bufferSize - 1 indexes that chunk.
     */
    private int readByte() {
        int rb = 0;
        readPos++;

        if (readPos > bufferEnd) {
            try {
                if (((rb = inputStream.read(buffer)) == -1) | (rb == 0))
                    return -1;
            } catch (Exception ex) {
                return 0;
            }
            bufferEnd += rb;
            // With 1024-byte chunks, after a 1024-byte read and then a 300-byte read, bufferEnd is
            // 1324 and bufferOffset is 2048, so readPos 1025 maps to index 1025 - 2048 + 1024 - 1
            // = 0.
            bufferOffset = bufferEnd - rb + bufferSize;
        }
        return buffer[readPos - bufferOffset + bufferSize - 1];
    }

    // Wraps the lines of a text file to the given width; returns a '#'-separated field of the requested line
    public final String readText(String source, int requestedLine, int field, String[] lines, int startLine, int width) {
        // Wrapped lines are stored from lines[startLine] onward, and lineCount ends as the index
        // of the last line handled; field -1 returns the whole line, and the array must be large
        // enough for every wrapped line up to the requested one.
        int line = startLine;
        openTextFile(source);

        while (!endOfFile) {
            String text = readLine();
            // An empty read at end of file is not stored as a line.
            if (!endOfFile || text.length() > 0) {
                String rest = text;
                // Each pass cuts off as much as fits, up to a space or full stop, and carries the
                // rest to the next line.
                while (stringWidth(rest) > width) {
                    lines[line] = findWordBreak(rest, width);
                    rest = rest.substring(lines[line].length(), rest.length());
                    line++;
                }
                lines[line] = rest;
                if (requestedLine == line) {
                    closeTextFile();
                    lineCount = line;
                    return splitField(lines[line], field, '#');
                }
                line++;
            }
        }
        closeTextFile();
        lineCount = line;
        return "";
    }

    /**
     * Collects bytes up to CR, LF or end of file into a line of at most 2048 bytes, then consumes
     * one more byte in every case, which matches two-byte line endings such as CR LF.
     */
    private String readLine() {
        byte[] bytes = new byte[2048];
        int count = 0;
        int bytes_read = -2;
        char ascii_char = '\000';

        while (!(ascii_char == '\n' || ascii_char == '\r') && bytes_read != -1
            && bytes_read != 0) {
            if (((bytes_read = readByte()) == -1) | (bytes_read == 0)) {
                endOfFile = true;
            }
            if ((ascii_char = (char) (byte) bytes_read) != '\n' && ascii_char != '\r'
                && bytes_read != -1 && bytes_read != 0) {
                bytes[count] = (byte) bytes_read;
                count++;
            }
        }
        bytes_read = readByte();

        String stringBuffer;
        try {
            // A UTF-8 byte order mark switches the encoding to UTF8 for the rest of the file,
            // until openTextFile resets it; without one, the platform default charset decodes the
            // line.
            if ((bytes[0] == -17) & (bytes[1] == -69) & (bytes[2] == -65)) {
                // if the string starts with ef bb bf then it is
                //   UTF8
                encoding = "UTF8";
                stringBuffer = new String(bytes, 3, count - 3, encoding);
            } else if (encoding.equals("UTF8")) {
                stringBuffer = new String(bytes, 0, count, "UTF8");
            } else {
                stringBuffer = new String(bytes, 0, count);
            }
        } catch (UnsupportedEncodingException ex) {
            stringBuffer = new String(bytes, 0, count);
        }
        return stringBuffer;
    }

    /**
     * Fields count from 1: in "a#bc#d", field 1 is "a", field 2 is "bc" and field 3 is "d", the
     * last running to the end; past the last field, or on an empty string, the result is "".
     */
    private static String splitField(String source, int index, char stopChar) {
        int field = 0;
        int begin = 0;
        int i = 0;
        if (index == -1)
            return source;
        for (int k = 0; k < source.length(); k++) {
            if ((source.charAt(k) == stopChar)
                | (k == source.length() - 1)) {
                field++;
                if (index == field) {
                    if (k == source.length() - 1)
                        return source.substring(begin, k + 1);
                    return source.substring(begin, k);
                }
                begin = k + 1;
            }
        }
        return "";
    }

    /**
     * Tries each space, full stop and the last character as a break point; once the text before
     * one is wider than width, it returns everything up to and including the previous break
     * character. If even the first break is too wide, lastSpace is 0 and only the first character
     * is returned.
     */
    private String findWordBreak(String text, int width) {
        int lastSpace = 0;
        for (int k = 0; k < text.length(); k++) {
            if ((text.charAt(k) == ' ')
                    | (text.charAt(k) == '.')
                    | (k == text.length() - 1)) {
                if (stringWidth(text.substring(0, k)) > width) {
                    return text.substring(0, lastSpace + 1);
                }
                lastSpace = k;
            }
        }
        return text;
    }

    /**
     * For a bitmap font it sums the base-glyph widths and ignores accents, the same way
     * drawBitmapString advances x; otherwise the native Font measures the string.
     */
    public final int stringWidth(String str) {
        if (fonts[currentFont] == null) {
            int strLen = 0;
            int strLength = str.length();
            int charIndex = 0;
            for (int i = 0; i < strLength; i++) {
                charIndex = toBaseLetter(str.charAt(i)) - 32;
                strLen += charWidths[currentFont][charIndex];
            }
            return strLen;
        }
        return fonts[currentFont].stringWidth(str);
    }

    /**
     * Saves the current clip; each call must be paired with popClip, which restores the most
     * recent one.
     */
    public final void pushClip() {
        clipStackX[clipStackIndex] = graphics.getClipX();
        clipStackY[clipStackIndex] = graphics.getClipY();
        clipStackWidth[clipStackIndex] = graphics.getClipWidth();
        clipStackHeight[clipStackIndex] = graphics.getClipHeight();
        clipStackIndex++;
        if (clipStackIndex > 5)
            clipStackIndex = 0;
    }

    public final void popClip() {
        clipStackIndex--;
        if (clipStackIndex < 0)
            clipStackIndex = 5;
        graphics.setClip(clipStackX[clipStackIndex], clipStackY[clipStackIndex],
            clipStackWidth[clipStackIndex], clipStackHeight[clipStackIndex]);
    }

    /**
     * Packs the components as 0xRRGGBB, so rgb(18, 52, 86) is 0x123456; they are added rather than
     * masked, so each must be in 0..255.
     */
    public static int rgb(int r, int g, int b) {
        return b + (g << 8) + ((r << 8) << 8);
    }

    /**
     * Splits 0xRRGGBB into the red, green and blue fields, masking each to 0..255 so high bits are
     * ignored; 0x123456 gives 18, 52 and 86.
     */
    public final void unpackRgb(int color) {
        red = color >> 8 >> 8;
        color -= (red << 8 << 8) & 0xFFFFFF;
        green = color >> 8;
        color -= (green << 8) & 0xFFFF;
        blue = color & 0xFF;
        red &= 0xFF;
        green &= 0xFF;
        blue &= 0xFF;
    }

    /**
     * Returns a value in 0..limit-1 taken from the absolute value of a random int; limit 0 throws
     * ArithmeticException.
     */
    public final int nextRandom(int limit) {
        int n = 0;
        if ((n = random.nextInt()) < 0)
            n = -n;
        return n % limit;
    }

    /**
     * Opens or creates the named store; on failure recordStore keeps its previous value.
     */
    public final void openStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the string in the platform default encoding, and errors are swallowed.
     */
    public final void addRecord(String str) {
        byte[] bytes = str.getBytes();
        try {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception ex) {
        }
    }

    /**
     * RecordStore ids start at 1. Each byte becomes one char in 0..255, and any failure returns
     * the literal text "null".
     */
    public final String getRecord(int index) {
        String str = "";
        byte[] bytes = null;
        try {
            bytes = recordStore.getRecord(index);
            for (int k = 0; k < bytes.length; k++)
                str = str + (char) (bytes[k] & 0xFF);
            return str;
        } catch (Exception ex) {
            return "null";
        }
    }

    /**
     * Any error, such as a store that is still open or does not exist, is ignored.
     */
    public final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    public final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
