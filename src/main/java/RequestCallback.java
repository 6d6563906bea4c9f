/**
 * Called by HttpRequest when it is done: send with the answer's data, onResponse on a failure.
 */
public interface RequestCallback {
    public void send(HttpRequest request);
    public void onResponse(HttpRequest request);
}
