import java.util.Hashtable;

/**
 * Contains the requests data paramaters, the requests path, and the method type
 */
public final class RequestData {

    public String path = "";
    public short version = 1;

    public String method;

    public String[] paramNames;

    public boolean secure;

    public Hashtable params = null;


    public final void setParamNames(String names) {
        // Replaces any earlier list; the names are read from storage each time a request is sent.
        paramNames = TextUtil.split(names);
    }

}
