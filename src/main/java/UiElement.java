import javax.microedition.lcdui.Graphics;

/**
 * Base of everything a portal page shows: its place, its size and the colours all elements share.
 */
public abstract class UiElement {
    // One vertical scroll offset and one set of colours for every element on the screen.
    public static int scrollOffsetY;
    public static int textColor = 0xFFFFFF;
    public static int linkColor = 0x66CCFF;
    public static int focusColor = 0xFFCC00;

    public byte kind;
    // The focus number of a link, compared with GameScreen.focusedKey.
    public int key;
    public boolean isLink;
    // The index of the answer table the element was built from.
    public int source;
    public int x;
    public int y;
    public int width;
    public int height;
    public int drawX;
    public int drawY;

    protected UiElement(byte kind, int key, boolean isLink, int source) {
        this.kind = kind;
        this.key = key;
        this.isLink = isLink;
        this.source = source;
    }

    public abstract void paint(Graphics graphics);
}
