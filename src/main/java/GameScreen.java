import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The portal screen: paints the current page; up and down move the focus over its links, fire
 * follows the focused one and the right soft key leaves the portal.
 */
public final class GameScreen extends Canvas {
    public static int focusedKey;
    // The request that produced, or is loading, the current page.
    public RequestData currentRequest;
    public Widget page;
    public ResponseHandler handler;
    private Image background;

    public GameScreen(String bgPath) {
        setFullScreenMode(true);
        try {
            background = Image.createImage(bgPath);
        } catch (Exception e) {
            // without the image the page is drawn on black
        }
    }

    public final void setPage(Widget page) {
        this.page = page;
        focusedKey = 0;
        UiElement.scrollOffsetY = 0;
        repaint();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        page.paint(g);
        g.setColor(UiElement.textColor);
        g.drawString("返回", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            page.listener.onExit(page);
            return;
        }
        int action = getGameAction(keyCode);
        if (action == UP && focusedKey > 0) {
            focusedKey--;
        } else if (action == DOWN && page.getLink(focusedKey + 1) != null) {
            focusedKey++;
        }
        UiElement link = page.getLink(focusedKey);
        if (link == null) {
            return;
        }
        if (action == FIRE) {
            handler.follow(page, link);
            return;
        }
        // Scroll so that the focused link stays above the soft key line.
        if (link.y + UiElement.scrollOffsetY < 0) {
            UiElement.scrollOffsetY = -link.y;
        } else if (link.y + link.height + UiElement.scrollOffsetY > getHeight() - 20) {
            UiElement.scrollOffsetY = getHeight() - 20 - link.y - link.height;
        }
        repaint();
    }
}
