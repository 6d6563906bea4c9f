import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Turns the server's answers into portal pages, shows them and follows their links.
 * Element types: "text" (a line), "link" (text, path and the parameters to send), "back" (leaves
 * the portal) and "store" (values kept in GameContext.storage).
 */
public final class ResponseHandler {
    // 1 holds the queue before the next request.
    public int state;
    public RequestSender sender;
    private GameContext context;
    private CallbackListener callback;
    private Widget page;

    public ResponseHandler(GameContext context, CallbackListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public static String readValue(Hashtable storage, String name) {
        return storage.containsKey(name) ? (String) storage.get(name) : "";
    }

    public final void onRequestStarted() {
        Hashtable[] results = { entry("text", "正在连接..."), entry("back", "返回") };
        handleResults(results);
        dispatchResults(results);
    }

    public final void handleResults(Hashtable[] results) {
        if (results == null) {
            handleError("返回的数据有误");
            return;
        }
        Widget next = new Widget(callback);
        int links = 0;
        for (int i = 0; i < results.length; i++) {
            String type = (String) results[i].get("type");
            if (type.equals("store")) {
                for (Enumeration keys = results[i].keys(); keys.hasMoreElements();) {
                    Object key = keys.nextElement();
                    if (!key.equals("type")) {
                        context.storage.put(key, results[i].get(key));
                    }
                }
            } else {
                boolean isLink = !type.equals("text");
                TextLabel label = new TextLabel((String) results[i].get("text"), isLink ? links++ : -1, 0, isLink, i);
                // Measure with the current font and keep the colours chosen by paint.
                label.setFont(0xFF000000, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                next.add(label);
            }
        }
        next.tables = results;
        page = next;
    }

    public final void dispatchResults(Hashtable[] results) {
        context.getScreen().setPage(page);
        callback.onEnter(page);
    }

    public final void handleError(String error) {
        Hashtable[] results = { entry("text", "网络错误"), entry("text", error), entry("back", "返回") };
        handleResults(results);
        dispatchResults(results);
    }

    public final void follow(Widget page, UiElement link) {
        Hashtable table = page.tables[link.source];
        if (table.get("type").equals("back")) {
            callback.onExit(page);
            return;
        }
        RequestData r = new RequestData();
        r.path = (String) table.get("path");
        // Every field other than type, text and path is sent as a parameter.
        Vector params = new Vector();
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (!key.equals("type") && !key.equals("text") && !key.equals("path")) {
                params.addElement(new Parameter(key, (String) table.get(key)));
            }
        }
        Parameter[] array = new Parameter[params.size()];
        params.copyInto(array);
        sender.sendRequest(r, array);
    }

    private static Hashtable entry(String type, String text) {
        Hashtable table = new Hashtable();
        table.put("type", type);
        table.put("text", text);
        return table;
    }
}
