import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A portal page: its elements laid out top to bottom, and the listener told when the page is
 * entered and when it is left.
 */
public final class Widget extends UiElement {
    public Vector elements = new Vector();
    public CallbackListener listener;
    // The answer tables the page was built from; UiElement.source indexes them.
    public Hashtable[] tables;

    public Widget(CallbackListener listener) {
        super((byte)1, -1, false, -1);
        this.listener = listener;
        height = 4;
    }

    public final void add(UiElement element) {
        element.x = x + 4;
        element.y = y + height;
        height += element.height + 4;
        elements.addElement(element);
    }

    public final UiElement getLink(int key) {
        for (int i = 0; i < elements.size(); i++) {
            UiElement element = (UiElement) elements.elementAt(i);
            if (element.isLink && element.key == key) {
                return element;
            }
        }
        return null;
    }

    public final void paint(Graphics graphics) {
        for (int i = 0; i < elements.size(); i++) {
            ((UiElement) elements.elementAt(i)).paint(graphics);
        }
    }
}
