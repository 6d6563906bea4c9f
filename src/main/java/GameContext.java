import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * What the portal's requests need: the MIDlet, the stored values, the ids sent in every packet
 * and the screen.
 */
public final class GameContext {
    public MIDlet midlet;
    // Values kept between requests, such as "_uuid", set by the server's "store" elements.
    public Hashtable storage = new Hashtable();
    public int channelId;
    public int productId;
    public int clientVersion;
    public String accountName = "";
    private GameScreen screen;

    public GameContext(MIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    public final GameScreen getScreen() {
        return screen;
    }
}
