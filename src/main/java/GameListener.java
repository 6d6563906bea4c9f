/**
 * Told by GameEngine when the player leaves the portal and the game's own screen is back.
 */
public interface GameListener {
    public void onPortalClosed();
}
