/**
 * Receives enter and exit notices, each with the Widget that raised it.
 */
public interface CallbackListener {
    public void onEnter(Widget src);
    public void onExit(Widget src);
}
