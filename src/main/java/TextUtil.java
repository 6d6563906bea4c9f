/*
 * Cuts a string at every comma and returns the pieces between the commas as an array.
 */
import java.util.Vector;

public final class TextUtil {

    /**
     * Splits a comma separated list.
     */
    public static String[] split(String s) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(',', start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        // The text after the last comma is always added, so "a,,b," gives "a", "", "b" and "".
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
