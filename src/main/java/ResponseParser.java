import java.util.Vector;

/**
 * Reads an answer: each element is a name line followed by "name=value" lines, and an empty
 * line ends it.
 */
public final class ResponseParser {
    private Vector elements = new Vector();

    public final void parse(String text) {
        ResponseElement element = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0) {
                element = null;
            } else if (element == null) {
                element = new ResponseElement(line);
                elements.addElement(element);
            } else {
                // The name ends at the first '=', so a value may hold '=' itself.
                int eq = line.indexOf('=');
                element.entries.addElement(new ResponseField(line.substring(0, eq), line.substring(eq + 1)));
            }
        }
    }

    public final int size() {
        return elements.size();
    }

    public final ResponseElement get(int index) {
        return (ResponseElement) elements.elementAt(index);
    }
}
