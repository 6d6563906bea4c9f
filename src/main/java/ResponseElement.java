import java.util.Vector;

/**
 * One element of an answer: its name and its ResponseFields.
 */
public final class ResponseElement {
    public String name;
    public Vector entries = new Vector();

    public ResponseElement(String name) {
        this.name = name;
    }
}
