import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts it and GameCanvas reaches it through midlet to end the game.
 */
public final class Main extends MIDlet {
    public static Main midlet;

    private GameCanvas canvas;

    /**
     * Makes the one canvas, which shows itself and starts the game thread. A resume after
     * pauseApp keeps the running game.
     */
    protected void startApp() {
        if (canvas == null) {
            // midlet is set before the canvas is made, so GameCanvas can reach it from the start.
            midlet = this;
            canvas = new GameCanvas();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Saved before notifyDestroyed, which ends the MIDlet.
        GameCanvas.saveSettings();
        notifyDestroyed();
    }
}
