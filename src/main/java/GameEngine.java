import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The community portal: opens pages and uploads scores through RequestSender, shows the answers
 * on its GameScreen and gives the display back to the game when the player leaves.
 */
public final class GameEngine implements CallbackListener {
    private Display display;
    private Displayable overlay;
    private GameListener listener;
    private GameContext context;
    private RequestSender sender;

    public GameEngine(MIDlet midlet, Display display, Displayable overlay, GameListener listener, int saveType, int frames, int backLightMinutes, int quality, int productId, int clientVersion, int channelId, String bgPath) {
        this.display = display;
        this.overlay = overlay;
        this.listener = listener;
        context = new GameContext(midlet, new GameScreen(bgPath));
        context.productId = productId;
        context.clientVersion = clientVersion;
        context.channelId = channelId;
        ResponseHandler handler = new ResponseHandler(context, this);
        sender = new RequestSender(context, handler);
        handler.sender = sender;
        context.getScreen().handler = handler;
    }

    /** Opens portal page count (10 is the community page). */
    public final void setCounter(int id, int count) {
        RequestData r = new RequestData();
        r.path = "page";
        sender.sendRequest(r, new Parameter[] { new Parameter("id", String.valueOf(id)), new Parameter("page", String.valueOf(count)) });
    }

    /** Uploads a score; title is "1:" and the achievement's name for an achievement, else "". */
    public final void showMessage(int level, String fileName, int imageType, int associateType, String prompt1, String prompt2, String title) {
        RequestData r = new RequestData();
        r.path = "score";
        sender.sendRequest(r, new Parameter[] {
            new Parameter("level", String.valueOf(level)), new Parameter("fileName", fileName),
            new Parameter("imageType", String.valueOf(imageType)), new Parameter("associateType", String.valueOf(associateType)),
            new Parameter("prompt1", prompt1), new Parameter("prompt2", prompt2), new Parameter("title", title) });
    }

    public final void onEnter(Widget page) {
        display.setCurrent(context.getScreen());
    }

    public final void onExit(Widget page) {
        display.setCurrent(overlay);
        listener.onPortalClosed();
    }
}
