/*
 * Draws one line of text as a UI element, either plain or as a link, with a color and font fixed
 * by setFont. setFont also measures the text in that font to set the element's width and height,
 * and paint uses these for the link underline. paint draws at x and at y shifted by the shared
 * UiElement.scrollOffsetY, styling the text by isLink and by whether key equals
 * GameScreen.focusedKey.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  A label for showing text
 */
public final class TextLabel extends UiElement {
    private int color;
    private int fontStyle;
    private int fontSize;
    private String text;


    public TextLabel(final String text, final int key, final int textStyle, final boolean isLink, final int source) {
        super((byte)0, key, isLink, source);
        this.text = text;

    }

    /**
     * Measures with the system font face (0) and the given style and size, the same font
     * applyStyle sets later.
     */
    public final void setFont(final int color, final int fontStyle, final int fontSize) {
        this.color = color;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        final Font font = Font.getFont(0, this.fontStyle, this.fontSize);
        this.width = font.stringWidth(this.text);
        this.height = font.getHeight();
    }

    /**
     * Any color other than -16777216 overrides the color the caller just set, so a label with its
     * own color keeps it even as a link. The font changes only when it is not small plain (size 8,
     * style 0); otherwise the graphics keeps its current font.
     */
    private void applyStyle(final Graphics graphics) {
        if (this.color != -16777216) {
            graphics.setColor(this.color);
        }
        if (this.fontSize != 8 || this.fontStyle != 0) {
            graphics.setFont(Font.getFont(0, this.fontStyle, this.fontSize));
        }
    }

    public final void paint(final Graphics graphics) {
        // Null or empty text draws nothing, not even the link underline.
        if (this.text == null) {
            return;
        }
        if (this.text.length() == 0) {
            return;
        }
        drawX = x;
        drawY = y + UiElement.scrollOffsetY;
        // Link underlines run along y + height, the measured font height below the top.
        if (super.isLink) {
            if (this.key == GameScreen.focusedKey) {
                graphics.setColor(UiElement.focusColor);
                graphics.drawLine(drawX, drawY + height, drawX + width, drawY + height);
                // The focused link gets an outline drawn at two diagonal offsets, in the label's
                // font, before the main text goes on top.
                this.applyStyle(graphics);
                graphics.setColor(6177536);
                graphics.drawString(this.text, drawX - 1, drawY - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.text, drawX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
                // Restoring focusColor and then applying the style again gives the main text the
                // focus color, unless the label has its own color.
                graphics.setColor(UiElement.focusColor);
                this.applyStyle(graphics);
                graphics.drawString(this.text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.setColor(UiElement.linkColor);
                graphics.drawLine(drawX, drawY + height, drawX + width, drawY + height);
                graphics.setColor(UiElement.linkColor);
                this.applyStyle(graphics);
                graphics.drawString(this.text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            graphics.setColor(UiElement.textColor);
            this.applyStyle(graphics);
            graphics.drawString(this.text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
