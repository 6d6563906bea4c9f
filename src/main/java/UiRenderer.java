/*
 * Shared static toolkit for drawing a MIDP game's interface: it loads images and UTF-8 text
 * resources, wraps and scrolls text inside boxes, runs frame-by-frame animations (toast, banner,
 * typewriter dialog, flash, shake, spinning arcs), and draws panels, buttons and sprite-strip
 * numbers, plus a character-picker input page and table-based sine. Almost all state is static, so
 * the constructor must run once first to set the font metrics, decode table and images, and
 * `graphics` must be assigned before any draw call. drawScrollBox and typeDialog both use
 * lastTextHash to tell whether their text changed, so they rewrap only when the hash of the text
 * they are given differs from the last one either saw. The animation methods each advance one
 * frame per call and are meant to be called once per frame by the host loop after the matching
 * start or show call.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    /**
     * Target of every draw call in this class; it is never assigned here, so the caller sets it
     * before drawing.
     */
    public static Graphics graphics;
    public static String loadedText;
    private String[] dialogLines;
    public static String[] textLines;
    public static String hintText = "";
    public static String titleText = "";
    public static String tipText = "";
    public static Image overlayImage;

    /**
     * Scroll-box state shared by drawScrollBox and scrollByKey: scrollOffset counts whole lines
     * scrolled and stays within 0..maxScrollOffset.
     */
    private static int scrollOffset = 0;
    private static int maxScrollOffset = 0;
    private static int viewWidth = 100;
    private static int viewHeight = 100;
    private static int lineHeight;
    private static int lineCount = 0;
    /**
     * Text-input cursor as a wrapped-line index plus a character position within that line, moved
     * by drawScrollBox when the text grows or shrinks and by scrollByKey.
     */
    private static int currentLine = 0;
    private static int currentCharIndex = 0;
    /**
     * Length of the text drawScrollBox last handled, compared with the new length to tell a typed
     * character from a deleted one; 0 makes scrollByKey return -100.
     */
    private static int lastTextLength = 0;
    private static boolean needsScroll = false;
    private static Vector wrappedLines;
    /**
     * -1 means nothing cached. Because typeDialog writes this too, switching between a scroll box
     * and a dialog forces each to rebuild its layout.
     */
    private static int lastTextHash = -1;
    private static StringBuffer lineBuffer;
    /**
     * Clip rectangle captured when new text arrives and restored after the lines are drawn.
     */
    private static int savedClipX = 0;
    private static int savedClipY = 0;
    private static int savedClipWidth = 0;
    private static int savedClipHeight = 0;
    /**
     * Width of one CJK glyph, used as a fixed per-character width estimate wherever this class
     * measures text by its length.
     */
    public static int cjkCharWidth = 0;
    public static int fontHeight = 0;

    public static Font font;
    private static String toastText;
    /**
     * -40 keeps the toast hidden, because updateToast draws only while toastY is at least -30.
     */
    public static int toastY = -40;
    private static int toastX = 0;

    private static String scrollText;
    private static int scrollY = -40;
    private static int scrollX = 0;
    /**
     * 0 means the banner is idle; 1..60 are the frames of one banner run.
     */
    private static int scrollPhase = 0;

    /**
     * Typewriter dialog state: dialogStep counts the 5 slide-in frames, dialogLineIndex is the
     * first of the two lines shown, lineOffset (0 or 1) picks which of them is being typed, and
     * charIndex is how many characters of it are visible.
     */
    private int dialogStep;
    private int lineOffset;
    private int charIndex;
    private int dialogLineIndex;
    private boolean dialogDone;

    private static Random random  = new Random();
    /**
     * Eight colors, indexed by frameCount % 8 in drawFocusRect, so the focus rectangle cycles from
     * white to darker gray.
     */
    private static int[] borderColors = {0xffffffff, 0xffffffff, 0xffeeeeee, 0xffdddddd, 0xffbbbbbb,
                                         0xff999999, 0xff777777, 0xff555555};
    public static final int[] grayPalette = {0xffffffff, 0xff999999, 0xff666666, 0xff333333,
                                             0xff222222, 0xff111111, 0xff080808, 0xff060606, 0xff040404};

    private static Image utilImage = null;
    private static Image cornerImage = null;
    public static Image starImage = null;
    public static Image spriteImage = null;
    public static Image digitImage = null;
    public static Image soundImage = null;
    public static Image titleImage = null;
    public static Image tabImage = null;
    public static Image bgImage = null;
    public static Image bg2Image;
    public static Image okImage;
    private static Image returnImage;
    private static Image menuImage;
    private static Image mapImage;
    private static Image shopImage;
    private static Image noImage;
    public static Image maxImage;
    private static Image hitImage = null;
    /**
     * 256-entry byte substitution table: loadEncodedImage replaces each byte b of an encoded image
     * with decodeTable[b & 255].
     */
    private static byte[] decodeTable = new byte[256];


    // Flash effect state
    private static int flashFrames = 0;

    // Screen shake state
    public static int shakeTimer = 0;
    public static int[][] offsetTable = {
        {0, 0}, {-2, -2}, {0, 4}, {2, -2},
        {2, -2}, {0, 4}, {-2, -2}, {-2, -2},
        {0, 4}, {2, -2}, {2, -2}, {0, 4},
        {-2, -2}
    };
    public static int[] colorTable = {
        0, -65536, -65536, -16777216, -16777216, -65536,
        -65536, -16777216, -16777216, -65536, -65536, -16777216,
        -16777216, -65536, -65536, -16777216, -16777216, -65536,
        -65536, -16777216, -16777216
    };

    // Input page state
    private static String[] pageData;
    public static String inputText;
    public static int pageIndex;
    public static int cursorColumn;
    public static int cursorRow;
    public static Image[] pageImages;

    /**
     * Sine of 0..90 degrees in 5-degree steps, scaled so 256 stands for 1.0.
     */
    private static final int[] sinTable = {
        0, 22, 44, 66, 88, 108, 128, 147,
        165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256
    };
    /**
     * 90 / 18 = 5 degrees per table entry.
     */
    private static final int angleStep = 90 / (sinTable.length - 1);

    /**
     * Sets the shared small system font (face 0, style 0, size 8) and its metrics, reads the
     * decode table and loads the common images into static fields; this must run before any static
     * draw method, since they rely on these fields.
     */
    UiRenderer() {
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        lineHeight = fontHeight;
        cjkCharWidth = font.charWidth('体');
        wrappedLines = new Vector();
        lineBuffer = new StringBuffer();

        try {
            // A single read of up to 256 bytes into decodeTable; any failure is swallowed, so
            // construction continues and the images are still loaded.
            InputStream is = "0".getClass().getResourceAsStream("/sys/sr.dat");
            is.read(decodeTable);
            is.close();
        } catch (Exception e) {
        }

        bgImage = loadImage("/sys/bg.png");
        utilImage = loadImage("/sys/util.png");
        cornerImage = loadImage("/sys/coner.png");
        starImage = loadImage("/sys/star.png");
        bg2Image = loadImage("/sys/bg2.png");
        okImage = loadImage("/sys/ok.png");
        noImage = loadImage("/sys/no.png");
        returnImage = loadImage("/sys/return.png");
        menuImage = loadImage("/sys/menu.png");
        mapImage = loadImage("/sys/map.png");
        shopImage = loadImage("/sys/shop.png");
        maxImage = loadImage("/sys/max.png");
        overlayImage = loadImage("/sys/night.png");
        hitImage = loadImage("/sys/hit.png");
        soundImage = loadImage("/sys/1snd.p");
        spriteImage = loadImage("/sys/sp.png");
        digitImage = loadImage("/sys/dev.png");
    }

    /**
     * Reads the resource one byte at a time, decodes it as UTF-8 and replaces "%a" placeholders;
     * the result is also kept in loadedText, which initPages and loadPageData rely on. Returns
     * null if the resource is absent or any step throws.
     */
    public static String loadText(String resource) {
        InputStream is = null;
        try {
            is = (new Object()).getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // read() returns -1 at end of stream, which ends the copy.
            for (int b = is.read(); b != -1; b = is.read()) {
                bos.write(b);
            }
            loadedText = null;
            byte buf[] = bos.toByteArray();
            loadedText = new String(buf, "UTF-8");
            loadedText = expandPlaceholders(loadedText);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return loadedText;
    }

    /**
     * Returns the contents of each "{...}" group in order, or null when the text holds no '}'.
     * Example: "{ab}{}" gives ["ab", ""]. The array is sized by the number of '}' characters, so a
     * '}' that closes no group leaves a null slot at the end.
     */
    public static String[] splitBraces(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if ('}' == text.charAt(i)) {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        // lineStart and lineEnd bracket the current group; both stay 0 outside a group, which is
        // how a '}' with no open group is recognised.
        String[] result = new String[count];
        int ch = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if ('{' == ch) {
                lineStart = i + 1;
                lineEnd = i + 1;
            } else if ('}' == ch) {
                // A '}' with no opening '{' since the last '}' is ignored; an empty pair "{}"
                // yields "".
                if ((lineStart > 0) && (lineEnd > 0)) {
                    if (lineStart < lineEnd) {
                        result[index] = text.substring(lineStart, lineEnd);
                    } else {
                        result[index] = "";
                    }
                    index++;
                }
                lineStart = 0;
                lineEnd = 0;
            } else {
                lineEnd++;
            }
        }
        return result;
    }

    /**
     * Splits on '\n', or returns null when there is none. Example: "a\nb" gives ["a", "b"], and
     * "a\n" gives ["a", null] because the slot after a final newline is never filled.
     */
    public static String[] splitLines(String text) {
        // Each '\r' becomes a space rather than being removed, so "a\r\nb" yields "a " and "b".
        text = text.replace('\r', ' ');
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        // One more slot than the number of newlines, for the text after the last one.
        String[] result = new String[count + 1];
        int index = 0;
        int lineStart = 0;
        int lineEnd = 0;
        for (int i = 0; i < text.length(); i++) {
            if ('\n' == text.charAt(i)) {
                result[index] = text.substring(lineStart, lineEnd);
                index++;
                lineStart = i + 1;
                lineEnd = i + 1;
            } else {
                lineEnd++;
            }
        }
        // Fills the last slot only when text follows the final newline.
        if (lineEnd > lineStart) {
            result[index] = text.substring(lineStart, lineEnd);
        }
        return result;
    }

    private static String expandPlaceholders(String text) {
        if (text != null) {
            // Replaces each "%a" with GameConfig.currentName. It stops at the first '%' not
            // followed by 'a'. A '%' as the last character makes charAt(percentIndex + 1) throw,
            // which loadText turns into null. If currentName itself contains "%a", the loop does
            // not terminate.
            for (int percentIndex = 0; (percentIndex = text.indexOf('%')) >= 0; ) {
                int len = text.length();
                if (text.charAt(percentIndex + 1) == 'a') {
                    text = (new StringBuffer()).append(text.substring(0, percentIndex)).
                        append(GameConfig.currentName).append(text.substring(percentIndex + 2, len)).toString();
                } else {
                    break;
                }
            }
        }
        return text;
    }

    /**
     * With shadow > 0 the text is drawn first in black offset by one pixel down and right, then in
     * color on top.
     */
    public static void drawText(String text, int x, int y, int color, int shadow) {
        graphics.setFont(font);
        if (shadow > 0) {
            graphics.setColor(0xff000000);
            graphics.drawString(text, x + 1, y + 1, 0);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    public static int textWidth(String text) {
        // Estimates width as length times the CJK glyph width, so narrow characters count as full
        // width; null counts as 0.
        return text == null ? 0 : cjkCharWidth * text.length();
    }

    /**
     * Estimates wrapped text height with a minimum of 100. Example: screen width 240 and glyph
     * width 12 give 230 / 12 = 19 characters per row; 40 characters make 40 / 19 + 1 = 3 rows, 3 *
     * 14 px font = 42, raised to 100.
     */
    public static int measureHeight(String text) {
        int charsPerRow = (GameConfig.screenWidth - 10) / cjkCharWidth;
        int len = text.length();
        int height = len / charsPerRow + 1;
        height *= fontHeight;
        if (height < 100) {
            height = 100;
        }
        return height;
    }

    /**
     * Starts a toast at mid-height, centered horizontally by the length estimate; updateToast then
     * moves it.
     */
    public static void showToast(String text) {
        toastText = text;
        toastY = GameConfig.screenHeight / 2;
        toastX = (GameConfig.screenWidth - text.length() * cjkCharWidth) / 2;
        graphics.setFont(font);
    }

    /**
     * Draws the toast in white over a black copy one pixel down-right, then raises it 3 px; from
     * mid-height of a 320 px screen it stays visible for about (160 + 30) / 3 = 64 calls before it
     * hides itself.
     */
    public static void updateToast() {
        if (toastY < -30) {
            return;
        }
        graphics.setColor(0xff000000);
        graphics.drawString(toastText, toastX, toastY, 0);
        graphics.setColor(0xffffffff);
        graphics.drawString(toastText, toastX - 1, toastY - 1, 0);
        toastY -= 3;
    }

    /**
     * Starts the banner animation; updateScrollText draws one frame of it per call.
     */
    public static void showScrollText(String text) {
        scrollText = text;
        scrollY = GameConfig.screenHeight / 2;
        scrollX = (GameConfig.screenWidth - text.length() * cjkCharWidth) / 2;
        scrollPhase = 1;
        graphics.setFont(font);
    }

    /**
     * Draws one banner frame chosen by scrollPhase, then advances the phase and returns it to 0
     * (idle) after frame 60.
     */
    public static void updateScrollText() {
        if (scrollPhase == 0) {
            return;
        } else {
            int step;
            // Frames 1..10: two white lines slide in from opposite edges, each one tenth of the
            // screen width longer per frame.
            if (scrollPhase > 0 && scrollPhase <= 10) {
                step = GameConfig.screenWidth / 10;
                graphics.setColor(0xffffffff);
                graphics.drawLine(GameConfig.screenWidth - step * scrollPhase, scrollY, GameConfig.screenWidth, scrollY);
                graphics.drawLine(0, scrollY + 1, step * scrollPhase, scrollY + 1);
            } else if (scrollPhase > 10 && scrollPhase <= 25) {
                step = scrollPhase - 10;
                graphics.setColor(0);
                graphics.fillRect(0, scrollY - step, GameConfig.screenWidth, step + step);
                graphics.setColor(0xffffffff);
                graphics.drawLine(0, scrollY - step, GameConfig.screenWidth, scrollY - step);
                graphics.drawLine(0, scrollY + step, GameConfig.screenWidth, scrollY + step);
            } else if (scrollPhase > 25 && scrollPhase <= 50) {
                graphics.setColor(0);
                graphics.fillRect(0, scrollY - 15, GameConfig.screenWidth, 30);
                graphics.setColor(0xffffffff);
                graphics.drawLine(0, scrollY - 15, GameConfig.screenWidth, scrollY - 15);
                graphics.drawLine(0, scrollY + 15, GameConfig.screenWidth, scrollY + 15);
                graphics.setColor(0xffffffff);
                graphics.drawString(scrollText, scrollX, scrollY - 10, 0);
            }
            ++scrollPhase;
            if (scrollPhase > 60) {
                scrollPhase = 0;
            }
            return;
        }
    }

    /**
     * Wraps text into lines, keeps a text cursor and scroll position across calls, draws the
     * visible lines clipped to the box and, for border styles 1 and 3, a scroll bar at the right.
     * Styles 2 and 3 also draw a tiled panel behind the text. The wrap is rebuilt only when the
     * hash of text changes; null text redraws the cached lines. Returns the top of the outer
     * rectangle.
     */
    public static int drawScrollBox(String text, int x, int y, int w, int h, int borderStyle, int color, int shadow) {
        int outerX = x;
        int outerY = y;
        int outerW = w;
        int outerH = h;
        // Styles 2 and 3 reserve a 5 px margin on every side inside the tiled panel; the untouched
        // outer copies keep the outer rectangle for the panel and for the return value.
        if (borderStyle == 3 || borderStyle == 2) {
            x += 5;
            y += 5;
            w -= 10;
            h -= 10;
        }
        if (text != null) {
            int hash = text.hashCode();
            // A changed hash means new or edited text: the cached lines, scroll range and saved
            // clip are rebuilt; the cursor position is kept and adjusted below.
            if (hash != lastTextHash) {
                scrollOffset = 0;
                maxScrollOffset = 0;
                needsScroll = false;
                lineCount = 0;
                wrappedLines.removeAllElements();
                lineBuffer.delete(0, lineBuffer.length());
                currentLine = 0;
                // The clip is saved here, when the text changes, and restored after every later
                // draw of the same text.
                savedClipX = graphics.getClipX();
                savedClipY = graphics.getClipY();
                savedClipWidth = graphics.getClipWidth();
                savedClipHeight = graphics.getClipHeight();
                viewWidth = w;
                viewHeight = h;
                // '&' and '\n' both force a break and are not stored; '\r' is dropped.
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '&' || c == '\n') {
                        wrappedLines.addElement(lineBuffer.toString());
                        lineBuffer.delete(0, lineBuffer.length());
                    } else if (c != '\r') {
                        lineBuffer.append(c);
                    }
                    // Breaks once the line is wider than the view minus one glyph, so a full-width
                    // character always still fits; the character just appended ends that line and
                    // the next one starts empty.
                    if (font.stringWidth(lineBuffer.toString()) > viewWidth - cjkCharWidth) {
                        wrappedLines.addElement(lineBuffer.toString());
                        lineBuffer.delete(0, lineBuffer.length());
                    } else if (text.length() - 1 == i) {
                        wrappedLines.addElement(lineBuffer.toString());
                    }
                }
                lineCount = wrappedLines.size();
                // A length change is treated as one character typed or deleted, and the cursor
                // moves by one position.
                if (lastTextLength != text.length()) {
                    if (lastTextLength > text.length()) {
                        // Backspace: move cursor back
                        if (currentLine > 0) {
                            --currentCharIndex;
                            if (currentCharIndex <= 0) {
                                String prevLine = wrappedLines.elementAt(currentLine - 1).toString();
                                currentCharIndex = prevLine.length();
                                --currentLine;
                                if (needsScroll) {
                                    --scrollOffset;
                                    scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
                                }
                            }
                        } else {
                            --currentCharIndex;
                            currentCharIndex = currentCharIndex < 0 ? 0 : currentCharIndex;
                        }
                    } else if (currentLine < lineCount - 1) {
                        // Forward typing: move cursor forward
                        ++currentCharIndex;
                        // Passing the end of the current line wraps the cursor to position 1 of
                        // the next line and scrolls one line when the text overflows.
                        String curLine = wrappedLines.elementAt(currentLine).toString();
                        if (currentCharIndex > curLine.length()) {
                            currentCharIndex = 1;
                            if (wrappedLines.size() > 1) {
                                ++currentLine;
                            }
                            if (needsScroll) {
                                ++scrollOffset;
                                scrollOffset = scrollOffset > maxScrollOffset ? maxScrollOffset : scrollOffset;
                            }
                        }
                    } else {
                        ++currentCharIndex;
                        String lastLine = wrappedLines.elementAt(currentLine).toString();
                        currentCharIndex = currentCharIndex > lastLine.length() ? lastLine.length() : currentCharIndex;
                    }
                    lastTextLength = text.length();
                }
                // Scrolling is needed when the lines are taller than the view. maxScrollOffset is
                // the line count needed to cover the overflow, rounded up. Example: 10 lines of 14
                // px in a 100 px view overflow by 40 px, so (140 + 13 - 100) / 14 = 3.
                needsScroll = lineCount * lineHeight > viewHeight;
                if (needsScroll) {
                    maxScrollOffset = (lineCount * lineHeight + lineHeight - 1 - viewHeight) / lineHeight;
                }
                lastTextHash = text.hashCode();
                if (needsScroll && currentLine > lineCount - maxScrollOffset - 1) {
                    scrollOffset = currentLine - (lineCount - maxScrollOffset - 1);
                }
            }
        }
        int size = wrappedLines.size();
        // Draw border
        if (borderStyle == 3) {
            drawTiledPanel(outerX, outerY, outerW, outerH);
        } else if (borderStyle == 2) {
            drawTiledPanel(outerX, outerY, outerW, outerH);
        }
        graphics.setFont(font);
        // Clips to the inner area using the view size from when the text last changed, widened by
        // a few pixels, so lines scrolled outside it are cut off.
        graphics.setClip(x - 1, y - 1, viewWidth + 9, viewHeight + 2);
        for (int i = 0; i < wrappedLines.size(); i++) {
            if (shadow != 0) {
                graphics.setColor(0xff010101);
                graphics.drawString(wrappedLines.elementAt(i).toString(), x + 1,
                        y + i * lineHeight - scrollOffset * lineHeight + 1, 0);
            }
            graphics.setColor(color);
            graphics.drawString(wrappedLines.elementAt(i).toString(), x,
                    y + i * lineHeight - scrollOffset * lineHeight, 0);
        }
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        if (needsScroll && (borderStyle == 1 || borderStyle == 3)) {
            // The thumb steps evenly along the track between the two 7 px arrows. Example: 10
            // lines with 7 fitting give 3 steps; a 100 px bar gives (100 - 14) / 3 = 28 px per
            // scrolled line.
            int maxOff = size - (viewHeight / lineHeight);
            int barH = h;
            int baseY = y;
            int baseX = x + w;
            int upY = baseY + 7;
            for (int curY = upY; curY < baseY + barH - 7; curY += 2) {
                drawRegionAt(utilImage, 25, 12, 9, 2, baseX, curY);
            }
            drawRegionAt(utilImage, 77, 0, 9, 7, baseX, baseY);
            drawRegionAt(utilImage, 77, 7, 9, 7, baseX, baseY + barH - 7);
            int stepSize = (barH - 14) / maxOff;
            drawRegionAt(utilImage, 16, 9, 9, 5, baseX, baseY + 7 + stepSize * scrollOffset);
        }
        return outerY;
    }

    /**
     * Makes the next drawScrollBox or typeDialog call rebuild its layout even if the text is
     * unchanged.
     */
    public static void resetTextCache() {
        lastTextHash = -1;
    }

    /**
     * Moves the cursor one wrapped line down (-2) or up (-1), clamping the character position to
     * the target line's length and scrolling by one line within 0..maxScrollOffset when the text
     * overflows. Returns -100 before any text length is recorded, otherwise the button unchanged.
     */
    public static int scrollByKey(int button) {
        if (lastTextLength == 0) {
            return -100;
        }
        if (button == -2) {
            if (currentLine < lineCount - 1) {
                String nextLine = wrappedLines.elementAt(currentLine + 1).toString();
                if (currentCharIndex > nextLine.length()) {
                    currentCharIndex = nextLine.length();
                }
                ++currentLine;
            }
            if (needsScroll) {
                ++scrollOffset;
                scrollOffset = scrollOffset > maxScrollOffset ? maxScrollOffset : scrollOffset;
            }
        } else if (button == -1) {
            // The cursor line and the scroll offset move independently, so the offset can still
            // change when the cursor is already on the first line.
            if (currentLine > 0) {
                String prevLine = wrappedLines.elementAt(currentLine - 1).toString();
                if (currentCharIndex > prevLine.length()) {
                    currentCharIndex = prevLine.length();
                }
                --currentLine;
            }
            if (needsScroll) {
                --scrollOffset;
                scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
            }
        }
        return button;
    }

    /**
     * Draws a black copy one pixel down and right, then the colored text, both with anchor 20
     * (top-left).
     */
    private static void drawShadowText(String text, int x, int y, int anchor, int color, Graphics g) {
        g.setColor(0);
        g.drawString(text, 11, y + 1, 20);
        g.setColor(color);
        g.drawString(text, 10, y, 20);
    }

    /**
     * Splits trimmed text into lines no wider than width, breaking at '\n' and '&' and whenever
     * the next character would make the line too wide. Returns null for null, empty or
     * unsplittable text, or on any exception.
     */
    private static String[] wrapText(String text, int width, Font font) {
        try {
            if (text == null || text.equals("")) {
                return null;
            } else {
                text = text.trim();
                int lineStart = 0;
                Vector lines = new Vector();
                // The width is measured on the text before character i, so a break happens as soon
                // as adding i would exceed width; i then starts the next line.
                for (int i = 0; i < text.length(); i++) {
                    String ch = text.substring(i, i + 1);
                    if (!ch.equals("\n") && !ch.equals("&")) {
                        String segment = text.substring(lineStart, i).trim();
                        if (font.stringWidth(segment) > width) {
                            lines.addElement(text.substring(lineStart, i).trim());
                            lineStart = i;
                        }
                    } else {
                        lines.addElement(text.substring(lineStart, i).trim());
                        lineStart = i + 1;
                    }
                }
                // Adds the text after the last break as the final line.
                if (lineStart != text.length()) {
                    lines.addElement(text.substring(lineStart).trim());
                }
                if (lines.isEmpty()) {
                    return null;
                } else {
                    String[] result = new String[lines.size()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = (String)lines.elementAt(i);
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Call once per frame. On new text it rewraps to the screen width minus 25 and resets the
     * animation. The panel rises 17 px per call for 5 calls, then stays 88 px tall at the bottom
     * while the title and up to two lines are typed one character per call. dialogDone is set when
     * both lines, or the last line, are fully shown.
     */
    public final void typeDialog(String title, String text, int speed) {
        if (text.hashCode() != lastTextHash) {
            dialogStep = 0;
            lineOffset = 0;
            charIndex = 0;
            dialogLineIndex = 0;
            dialogDone = false;
            dialogLines = wrapText(text, GameConfig.screenWidth - 25, font);
            lastTextHash = text.hashCode();
        }
        // Slide-in: the panel top is screenHeight - 17 * step, reaching 85 px up on step 5 before
        // the fixed 88 px position takes over.
        if (dialogStep < 5) {
            ++dialogStep;
            drawTiledPanel(0, GameConfig.screenHeight - 17 * this.dialogStep, GameConfig.screenWidth, 88);
        }
        if (dialogStep >= 5) {
            drawTiledPanel(0, GameConfig.screenHeight - 88, GameConfig.screenWidth, 88);
            graphics.setFont(font);
            String lineText;
            lineText = title;
            if (title != null) {
                drawShadowText(lineText, 10, GameConfig.screenHeight - 80, 20, 0xffefc500, graphics);
            }
            // With lineOffset 0 only the first line is being typed; with 1 the first is shown
            // whole and the second is typed below it.
            if (lineOffset == 0) {
                lineText = dialogLines[dialogLineIndex].substring(0, charIndex);
                drawShadowText(lineText, 10, GameConfig.screenHeight - 80 + fontHeight, 20, 0xffffff, graphics);
            } else {
                lineText = dialogLines[dialogLineIndex];
                drawShadowText(lineText, 10, GameConfig.screenHeight - 80 + fontHeight, 20, 0xffffff, graphics);
                lineText = dialogLines[dialogLineIndex + 1].substring(0, charIndex);
                drawShadowText(lineText, 10, GameConfig.screenHeight - 80 + (fontHeight << 1), 20, 0xffffff, graphics);
            }
            // Once every character of the line being typed is shown, typing moves to the second
            // line if it exists; otherwise lineOffset returns to its last valid value and the page
            // is done. Example: lines "abc", "de": after 3 characters of "abc", "de" starts; after
            // "de" is complete, dialogDone is set.
            if (charIndex > dialogLines[dialogLineIndex + lineOffset].length() - 1) {
                lineOffset++;
                if (lineOffset <= 1 && dialogLineIndex + lineOffset <= dialogLines.length - 1) {
                    charIndex = 0;
                } else {
                    lineOffset--;
                    dialogDone = true;
                }
            } else {
                ++charIndex;
            }
        }
    }

    public final int advanceDialog() {
        if (dialogDone) {
            dialogDone = false;
            if (dialogLineIndex + lineOffset >= dialogLines.length - 1) {
                lineOffset = 0;
                dialogLineIndex = 0;
                charIndex = 0;
                dialogStep = 0;
                return 1;
            } else {
                dialogLineIndex += 2;
                lineOffset = 0;
                charIndex = 0;
            }
        }
        return 0;
    }

    /**
     * Returns a value from 0 to max-1. Negating Integer.MIN_VALUE leaves it negative, so in that
     * one case the result can be negative.
     */
    public static int randomBelow(int max) {
        if (max <= 0) {
            return 0;
        } else if (max < 2) {
            return 0;
        } else {
            int val = random.nextInt();
            if (val < 0) {
                val = -val;
            }
            return val % max;
        }
    }

    /**
     * Returns a value from min to max - 1, or min when the range is empty. Example: (3, 7) gives
     * val % 4 + 3, so 3..6.
     */
    public static int randomRange(int min, int max) {
        if (min < max) {
            int val = random.nextInt();
            val = val < 0 ? -val : val;
            int range = max - min;
            return val % range + min;
        } else {
            return min;
        }
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Drops references to the sound, sprite and digit images and loads the title and tab images
     * only if they are not already held.
     */
    public static void reloadTitleImages() {
        soundImage = null;
        spriteImage = null;
        digitImage = null;
        if (titleImage == null) {
            titleImage = loadImage("/sys/1tit1.png");
        }
        if (tabImage == null) {
            tabImage = loadImage("/sys/tb.png");
        }
    }

    public static void unloadTitleImages() {
        titleImage = null;
        tabImage = null;
    }

    /**
     * Picks a loader by name ending: "flt" resources go through the byte decoder, names ending in
     * "p" are read as a stream after a 5-byte prefix, and everything else is loaded by path.
     * Returns null when loading fails.
     */
    public static Image loadImage(String resource) {
        Image img = null;
        if (resource.endsWith("flt")) {
            return loadEncodedImage(resource);
        } else if (resource.endsWith("p")) {
            InputStream is = null;
            try {
                is = "0".getClass().getResourceAsStream(resource);
                if (is != null) {
                    // The first 5 bytes are skipped before the image data; ".png" names end in
                    // 'g', so they do not reach this branch.
                    is.skip(5L);
                    return Image.createImage(is);
                }
                return null;
            } catch (Exception e) {
                return img;
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        } else {
            try {
                // An IOException leaves img null.
                img = Image.createImage(resource);
            } catch (IOException e) {
            }
            return img;
        }
    }

    /**
     * Reads the resource into memory, maps every byte through decodeTable and builds the image
     * from the result; returns null if the resource is missing or the bytes do not form an image.
     */
    private static Image loadEncodedImage(String resource) {
        Image img = null;
        byte[] data = null;
        InputStream is = null;
        int len = 0;
        try {
            is = "0".getClass().getResourceAsStream(resource);
            if (is == null) {
                return null;
            }
            // The buffer is sized by available() and filled with a single read() call.
            len = is.available();
            data = new byte[len];
            is.read(data);
            is.close();
        } catch (Exception e) {
        }
        // Runs only over the len bytes that were sized; if reading threw first, len stays 0 and
        // nothing is decoded.
        for (int i = 0; i < len; ++i) {
            data[i] = decodeTable[data[i] & 255];
        }
        try {
            img = Image.createImage(data, 0, len);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * The four arrows are fixed regions of the utility sheet: left/right are 7x9 at x 0 and 7,
     * up/down are 9x7 at x 77, y 0 and 7; the scroll bar reuses the up and down regions.
     */
    public static void drawArrowLeft(int x, int y) {
        drawRegionAt(utilImage, 0, 0, 7, 9, x, y);
    }

    public static void drawArrowRight(int x, int y) {
        drawRegionAt(utilImage, 7, 0, 7, 9, x, y);
    }

    public static void drawArrowUp(int x, int y) {
        drawRegionAt(utilImage, 77, 0, 9, 7, x, y);
    }

    public static void drawArrowDown(int x, int y) {
        drawRegionAt(utilImage, 77, 7, 9, 7, x, y);
    }

    public static void drawOkButton(int x, int y) {
        graphics.drawImage(okImage, x, y, 0);
    }

    public static void drawReturnButton(int x, int y) {
        graphics.drawImage(returnImage, x, y, 0);
    }

    public static void drawMenuButton(int x, int y) {
        graphics.drawImage(menuImage, x, y, 0);
    }

    public static void drawMapButton(int x, int y) {
        graphics.drawImage(mapImage, x, y, 0);
    }

    public static void drawShopButton(int x, int y) {
        graphics.drawImage(shopImage, x, y, 0);
    }

    public static void drawNoButton(int x, int y) {
        graphics.drawImage(noImage, x, y, 0);
    }

    public static void drawGauge(int index, int unused, int segments) {
        // Drawn at a fixed position; the segment count is clamped to 0..5
        drawRegionAt(utilImage, 51, 0, 10, 14, 60, 100);
        if (segments < 0) {
            segments = 0;
        }
        if (segments > 5) {
            segments = 5;
        }
        if (segments == 0) {
            drawRegionAt(utilImage, 65, 0, 12, 11, 60, 100);
            return;
        }
        for (int i = 0; i < segments; i++) {
            drawRegionAt(utilImage, 61, 0, 4, 14, 71 + i * 5, 100);
        }
    }

    /**
     * Fill a rectangle with the given color, then draw border lines and corner images.
     */
    public static void drawPanel(int x, int y, int width, int height, int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xffbbbbbb);
        graphics.drawLine(x + 8, y + 1, x + width - 8, y + 1);
        graphics.drawLine(x + 8, y + height - 2, x + width - 8, y + height - 2);
        graphics.drawLine(x + 1, y + 8, x + 1, y + height - 8);
        graphics.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
        // The single 8x8 corner is reused with transforms: none at top-left, mirrored at
        // top-right, rotated 270 at bottom-left and 180 at bottom-right.
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 0, x, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 2, x + width - 8, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 6, x, y + height - 8, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 3, x + width - 8, y + height - 8, 20);
    }

    /**
     * Draw a tiled background (drawRegion loop) and border lines.
     */
    public static void drawTiledPanel(int x, int y, int width, int height) {
        // The width is clamped to the background image width because each tile is a region of that
        // image and cannot be wider than it.
        if (width > bgImage.getWidth()) {
            width = bgImage.getWidth();
        }
        int imgH = bgImage.getHeight();
        int tiles = 0;
        int remainder = 0;
        if (height <= imgH) {
            drawRegionAt(bgImage, 0, 0, width, height, x, y);
        } else {
            // Taller panels stack whole tiles and then a partial one. Example: an 88 px panel on a
            // 40 px image draws two tiles and an 8 px strip.
            tiles = height / imgH;
            remainder = height % imgH;
            for (int i = 0; i < tiles; i++) {
                drawRegionAt(bgImage, 0, 0, width, imgH, x, y + i * imgH);
            }
            if (remainder > 0) {
                drawRegionAt(bgImage, 0, 0, width, remainder, x, y + tiles * imgH);
            }
        }
        // The border lines sit 1 px inside the edges and stop 8 px short of each corner, where the
        // corner images go.
        graphics.setColor(0xffbbbbbb);
        graphics.drawLine(x + 8, y + 1, x + width - 8, y + 1);
        graphics.drawLine(x + 8, y + height - 2, x + width - 8, y + height - 2);
        graphics.drawLine(x + 1, y + 8, x + 1, y + height - 8);
        graphics.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 0, x, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 2, x + width - 8, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 6, x, y + height - 8, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 3, x + width - 8, y + height - 8, 20);
    }

    /**
     * Draw the background image at the top left and two horizontal border lines
     * (line width clamped to screen width).
     */
    public static void drawTopBar(int x, int y) {
        // Draws the background at the screen origin, with the border line length limited to the
        // screen width.
        int width = bgImage.getWidth();
        if (width > GameConfig.screenWidth) {
            width = GameConfig.screenWidth;
        }
        int height = bgImage.getHeight();
        graphics.drawImage(bgImage, 0, 0, 0);
        graphics.setColor(0xffbbbbbb);
        graphics.drawLine(0, 1, width + 0, 1);
        graphics.drawLine(0, height + 0 - 2, width + 0, height + 0 - 2);
    }

    /**
     * Draw double background side-by-side and border lines.
     */
    public static void drawDoubleBackground(int x, int y) {
        int width = bg2Image.getWidth();
        int height = bg2Image.getHeight();
        graphics.drawImage(bg2Image, x, 0, 0);
        graphics.drawImage(bg2Image, x + width, 0, 0);
        graphics.setColor(0xffbbbbbb);
        graphics.drawLine(x + 1, 0, x + 1, height + 0);
        graphics.drawLine(x + width + width - 2, 0, x + width + width - 2, height + 0);
    }

    /**
     * Draw an animated focus rectangle.
     */
    public static void drawFocusRect(int x, int y, int width, int height) {
        // Pulses the rectangle outward: the inset grows 0..3 px as the color index runs 0..7 with
        // the frame count. Example: frame 13 gives index 5 and a 2 px outward offset.
        int colorIdx = GameConfig.frameCount % 8;
        graphics.setColor(borderColors[colorIdx]);
        int inset = colorIdx >> 1;
        graphics.drawRect(x - inset, y - inset, width + inset + inset, height + inset + inset + 1);
    }

    /**
     * Draw a number using digit image sprites. Negative numbers draw minus then absolute value digits.
     */
    public static int drawNumber(Image digitImg, int x, int y, long value, int negativeFlag) {
        // The strip holds 13 equal cells: digits 0-9, cell 10 drawn before a non-negative value
        // when negativeFlag is 1, cell 11 drawn before a negative value, and cell 12 used by
        // drawNumberPair as a separator. Each glyph advances x by its width minus 1, so glyphs
        // overlap by one pixel. Returns the x after the last glyph.
        int showZero = 0;
        int digitWidth = digitImg.getWidth() / 13;
        int digitHeight = digitImg.getHeight();
        // Zero is handled separately because the leading-zero suppression below would otherwise
        // draw nothing.
        if (value == 0) {
            if (negativeFlag == 1) {
                graphics.drawRegion(digitImg, digitWidth * 10, 0, digitWidth, digitHeight, 0, x, y, 20);
                x += digitWidth - 1;
            }
            graphics.drawRegion(digitImg, 0, 0, digitWidth, digitHeight, 0, x, y, 20);
            return x + (digitWidth - 1);
        } else {
            if (value > 0 && negativeFlag == 1) {
                graphics.drawRegion(digitImg, digitWidth * 10, 0, digitWidth, digitHeight, 0, x, y, 20);
                x += digitWidth - 1;
            }
            if (value < 0) {
                graphics.drawRegion(digitImg, digitWidth * 11, 0, digitWidth, digitHeight, 0, x, y, 20);
                x += digitWidth - 1;
                value = -value;
            }
            // Divides from ten million down to one and skips leading zeros; once a non-zero digit
            // appears, later zeros are drawn. Example: 305 draws 3, 0 and 5.
            for (long divisor = 10000000L; divisor > 0L; divisor /= 10L) {
                if (value / divisor > 0L) {
                    showZero = 1;
                }
                int digit = (int)(value / divisor);
                value %= divisor;
                if (showZero == 1) {
                    graphics.drawRegion(digitImg, digit * digitWidth, 0, digitWidth, digitHeight, 0, x, y, 20);
                    x += digitWidth - 1;
                }
            }
            return x;
        }
    }

    /**
     * Draw two numbers separated by a delimiter digit (index 12).
     */
    public static int drawNumberPair(Image digitImg, int x, int y, long current, long max) {
        // Draws current, the separator cell 12 at the end of it, then max right after the
        // separator; returns the x after max.
        int digitWidth = digitImg.getWidth() / 13;
        int digitHeight = digitImg.getHeight();
        int endX = drawNumber(digitImg, x, y, current, 0);
        graphics.drawRegion(digitImg, digitWidth * 12, 0, digitWidth, digitHeight, 0, endX, y, 20);
        return drawNumber(digitImg, endX + (digitWidth - 1), y, max, 0);
    }

    /**
     * Draw a bottom dialog box with text and two labels.
     */
    public static void drawBottomDialog(String text) {
        // 100 px panel at the bottom; the text box uses border style 0 (no extra panel or scroll
        // bar), white text with shadow, and the two key labels sit in the bottom corners.
        int width = GameConfig.screenWidth;
        int height = 100;
        int yPos = GameConfig.screenHeight - height;
        drawTiledPanel(0, yPos, width, height);
        drawScrollBox(text, 10, yPos + 10, width - 20, 60, 0, -1, 1);
        drawLabel(10, yPos + height - 25, GameConfig.leftKeyLabel);
        drawLabel(width + 0 - 10 - 40, yPos + height - 25, GameConfig.rightKeyLabel);
    }

    /**
     * Draw a centered dialog box with text and one label.
     */
    public static void drawCenterDialog(String text) {
        int width = GameConfig.screenWidth;
        int height = 160;
        int yPos = (GameConfig.screenHeight - height) / 2;
        drawTiledPanel(0, yPos, width, height);
        drawScrollBox(text, 10, yPos + 10, width - 20, 120, 0, -1, 1);
        drawLabel((width - 40) / 2, yPos + height - 25, GameConfig.leftKeyLabel);
    }

    /**
     * Draw a center box with text only (no buttons).
     */
    public static void drawSmallDialog(String text) {
        int width = GameConfig.screenWidth;
        int height = 140;
        int yPos = (GameConfig.screenHeight - height) / 2;
        drawTiledPanel(0, yPos, width, height);
        drawScrollBox(text, 10, yPos + 10, width - 20, 100, 0, -1, 1);
    }

    /**
     * Draw a label with border rect: text plus bordered box of computed width.
     */
    public static void drawLabel(int x, int y, String text) {
        // The box width comes from the per-character estimate plus 2 px padding on each side.
        int boxWidth = text.length() * cjkCharWidth + 4;
        int boxHeight = fontHeight + 4;
        graphics.setFont(font);
        graphics.setColor(0xffbbbbbb);
        graphics.drawRect(x, y, boxWidth, boxHeight);
        graphics.setColor(-1);
        graphics.drawString(text, x + 2, y + 2, 0);
    }

    /**
     * Draw a label followed by a number value.
     */
    public static void drawLabelWithValue(int x, int y, String label, int value, int labelColor) {
        int labelWidth = label.length() * cjkCharWidth;
        drawText(label, x, y, labelColor, 1);
        // The number starts 2 px after the label's estimated width and 4 px lower than the text.
        drawNumber(GameConfig.numberImage, x + labelWidth + 2, y + 4, value, 0);
    }

    /**
     * Draw a label followed by a number range (value/max).
     */
    public static void drawLabelWithRange(int x, int y, String label, int current, int max, int labelColor) {
        int labelWidth = label.length() * cjkCharWidth;
        drawText(label, x, y, labelColor, 1);
        drawNumberPair(GameConfig.numberImage, x + labelWidth + 2, y + 4, current, max);
    }

    /**
     * Draw a tile from the icon sheet, optionally over tile 0.
     */
    public static void drawDigitSprite(int index, int x, int y, int hasBackground) {
        // Cells are square, one tenth of the sheet width. With hasBackground 1, cell 0 is drawn
        // first under the chosen cell.
        int digitSize = GameConfig.itemsImage.getWidth() / 10;
        if (hasBackground == 1) {
            drawRegionAt(GameConfig.itemsImage, 0, 0, digitSize, digitSize, x, y);
        }
        // Index maps row-major onto 10 columns. Example: 23 is column 3, row 2.
        drawRegionAt(GameConfig.itemsImage, index % 10 * digitSize, index / 10 * digitSize, digitSize, digitSize, x, y);
    }

    /**
     * Draw a tile from a grid-layout image.
     */
    public static void drawGridTile(Image img, int index, int x, int y, int ignored) {
        // Same 10-column square-cell layout as drawDigitSprite, on any image.
        int tileSize = img.getWidth() / 10;
        drawRegionAt(img, index % 10 * tileSize, index / 10 * tileSize, tileSize, tileSize, x, y);
    }

    /**
     * Draw a filled box with border.
     */
    public static void drawFilledBox(int x, int y, int width, int height, int borderColor, int labelFlag) {
        // Dark fill, a light outline, then a black interior inset by 2 px.
        graphics.setColor(0xff060306);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xffcebdad);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    /**
     * Draw an image fraction (progress bar). Renders a fractional portion of the image.
     */
    public static void drawImageFraction(Image img, int x, int y, int current, int total) {
        int fullW = img.getWidth();
        int fullH = img.getHeight();
        // Shows the left current/total share of the image. Example: 30 of 120 on an 80 px image
        // shows 20 px; total 0 throws ArithmeticException.
        int fracW = current * fullW / total;
        drawRegionAt(img, 0, 0, fracW, fullH, x, y);
    }

    /**
     * Draw an image centered on the screen.
     */
    public static void drawCentered(Image img) {
        // Anchor 3 centers the image both ways on the screen center.
        graphics.drawImage(img, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
    }

    /**
     * Draw an image centered horizontally at a specific y.
     */
    public static void drawCenteredTop(Image img, int y) {
        // Anchor 17 centers horizontally with the top edge at y.
        graphics.drawImage(img, GameConfig.screenWidth / 2, y, 17);
    }

    // ============================================================
    //  Effect functions
    // ============================================================

    public static void startFlash() {
        // The flash lasts three drawFlash calls.
        flashFrames = 3;
    }

    public static void drawFlash() {
        if (flashFrames <= 0) {
            return;
        }
        --flashFrames;
        // The hit image is drawn in all four corners: as-is at top-left, mirrored at top-right,
        // flipped vertically at bottom-left and rotated 180 at bottom-right, each anchored to its
        // screen corner.
        graphics.drawImage(hitImage, 0, 0, 0);
        graphics.drawRegion(hitImage, 0, 0, hitImage.getWidth(), hitImage.getHeight(), 2, GameConfig.screenWidth, 0, 24);
        graphics.drawRegion(hitImage, 0, 0, hitImage.getWidth(), hitImage.getHeight(), 1, 0, GameConfig.screenHeight, 36);
        graphics.drawRegion(hitImage, 0, 0, hitImage.getWidth(), hitImage.getHeight(), 3, GameConfig.screenWidth, GameConfig.screenHeight, 40);
    }

    public static void startShake(int intensity) {
        // The shake runs for 20 updateShake calls, with the effect's frame set from intensity and
        // its offset at the screen center.
        shakeTimer = 20;
        GameConfig.screenEffect.setFrame(intensity);
        GameConfig.screenEffect.setOffset(GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
    }

    public static int updateShake() {
        if (shakeTimer <= 0) {
            return 0;
        }
        --shakeTimer;
        GameConfig.screenEffect.startBackward();
        GameConfig.screenEffect.draw(graphics, 0, 0);
        // Returns 1 only on the call where the timer reaches 0, so the caller can act once when
        // the shake ends.
        return shakeTimer == 0 ? 1 : 0;
    }

    // ============================================================
    //  Utility
    // ============================================================

    /**
     * Draw a region of an image at the specified position.
     */
    public static void drawRegionAt(Image img, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Anchor 20 places the region's top-left corner at the destination, with no transform.
        graphics.drawRegion(img, srcX, srcY, width, height, 0, destX, destY, 20);
    }

    // ============================================================
    //  Table initialization
    // ============================================================

    public static void initOffsetTable() {
        // Sets the first entry only while it is still 0, so repeated calls change it once.
        if (offsetTable[0][0] == 0) {
            offsetTable[0][0] = 10;
        }
    }

    public static void initColorTable() {
        // Same one-time rule as initOffsetTable, for the first color entry.
        if (colorTable[0] == 0) {
            colorTable[0] = 20;
        }
    }

    /**
     * Loads the character text into loadedText and allocates the three page slots. loadPageData
     * must follow before another loadText call replaces loadedText, which must hold at least 300
     * characters.
     */
    public static void initPages() {
        loadText("/sys/wd.pp");
        pageData = new String[3];
        inputText = "";
        pageIndex = 0;
        cursorColumn = 0;
        cursorRow = 1;
        pageImages = new Image[3];
    }

    public static void loadPageData() {
        inputText = "";
        pageIndex = 0;
        cursorColumn = 0;
        cursorRow = 1;
        // Each page is 100 characters: 10 rows of 10 columns, matching the grid handleKey indexes.
        pageData[0] = loadedText.substring(0, 100);
        pageData[1] = loadedText.substring(100, 200);
        pageData[2] = loadedText.substring(200, 300);
        pageImages[0] = loadImage("/sys/wd0.png");
        pageImages[1] = loadImage("/sys/wd1.png");
        pageImages[2] = loadImage("/sys/wd2.png");
    }

    public static void releasePages() {
        // Clears the page texts and images but keeps the arrays, so loadPageData can fill them
        // again.
        pageData[0] = null;
        pageData[1] = null;
        pageData[2] = null;
        pageImages[0] = null;
        pageImages[1] = null;
        pageImages[2] = null;
    }

    /**
     * Handle a key press in the input page system.
     */
    public static int handleKey(int button) {
        // Buttons 0-3 move up, down, left and right; 4 selects. Row 0 is a 4-entry control row
        // (previous page, next page, delete, confirm) and rows 1..10 are the 10x10 character grid.
        // Returns 0 normally, 1 to confirm non-empty input, 2 when the input is already full, 3 to
        // confirm with empty input.
        switch (button) {
            // Entering row 0 from row 1 resets the column to 0, because row 0 has only 4 columns.
            case 0:
                if (cursorRow == 1) {
                    cursorColumn = 0;
                }
                if (cursorRow > 0) {
                    --cursorRow;
                }
                break;
            case 1:
                if (cursorRow == 0) {
                    cursorColumn = 0;
                }
                if (cursorRow < 10) {
                    ++cursorRow;
                }
                break;
            case 2:
                if (cursorColumn > 0) {
                    --cursorColumn;
                }
                break;
            // Right movement stops at column 3 on the control row and column 9 on the grid.
            case 3:
                if (cursorRow == 0) {
                    if (cursorColumn < 3) {
                        ++cursorColumn;
                    }
                } else if (cursorColumn < 9) {
                    ++cursorColumn;
                }
                break;
            case 4:
                if (cursorRow == 0) {
                    if (cursorColumn == 0) {
                        if (pageIndex > 0) {
                            --pageIndex;
                        }
                    } else if (cursorColumn == 1) {
                        if (pageIndex < 2) {
                            ++pageIndex;
                        }
                    } else if (cursorColumn == 2) {
                        if (inputText.length() > 0) {
                            inputText = inputText.substring(0, inputText.length() - 1);
                        }
                    } else if (cursorColumn == 3) {
                        // Confirm returns 1 when text was entered, 3 when it is empty.
                        if (inputText.length() > 0) {
                            return 1;
                        }
                        return 3;
                    }
                } else {
                    // The input holds at most 4 characters; a fifth selection returns 2 and
                    // appends nothing.
                    if (inputText.length() > 3) {
                        return 2;
                    }
                    // Grid cell to page character: (row - 1) * 10 + column. Example: row 3, column
                    // 4 selects character 24 of the current page.
                    inputText = (new StringBuffer()).append(inputText).append(
                        pageData[pageIndex].charAt(cursorRow * 10 - 10 + cursorColumn)).toString();
                }
        }
        return 0;
    }

    // ============================================================
    //  Trigonometry
    // ============================================================

    private static int lookupSin(int angle) {
        // Rounds to the nearest 5-degree entry by adding half a step before dividing. Example: 33
        // degrees gives (33 + 2) / 5 = 7, entry 147.
        return sinTable[(angle + (angleStep >> 1)) / angleStep];
    }

    public static int sinDegrees(int angle) {
        // Reduces the angle with %, which keeps the sign; negative angles use sin(-a) = -sin(a).
        // The other quadrants mirror into 0..90. Example: 200 degrees gives -lookupSin(20) = -88.
        int reduced = angle % 360;
        if (reduced < 0) {
            return -sinDegrees(-reduced);
        }
        if (reduced <= 90) {
            return lookupSin(reduced);
        }
        if (reduced <= 180) {
            return lookupSin(180 - reduced);
        }
        if (reduced <= 270) {
            return -lookupSin(reduced - 180);
        }
        return -lookupSin(360 - reduced);
    }

    public static int cosDegrees(int angle) {
        // Cosine as sine shifted by 90 degrees, on the same 256 scale.
        return sinDegrees(angle + 90);
    }

    // ============================================================
    //  Screen effects
    // ============================================================

    public static void fillScreen(int color) {
        // Fills the whole screen with one color.
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Draws four black arcs of a 400 px circle around the screen center, one starting at each of
     * 0, 90, 180 and 270 degrees. Each sweeps (10 - progress) * 9 degrees: progress 0 fills the
     * whole disc, progress 5 leaves 45-degree wedges, and 10 or more draws nothing.
     */
    public static void drawSpinArcs(int progress) {
        if (progress >= 10) {
            return;
        }
        int cx = GameConfig.screenWidth / 2;
        int cy = GameConfig.screenHeight / 2;
        int radius = 200;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            int startAngle = quadrant * 90;
            int sweep = (10 - progress) * 9;
            int x = cx - radius;
            int y = cy - radius;
            int diameter = radius + radius;
            // The clip is reset to the full screen so no earlier clip cuts off the arcs.
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.setColor(0);
            graphics.fillArc(x, y, diameter, diameter, startAngle, sweep);
        }
    }
}
