/**
 * The sound of a phone without the media API: silent. MusicTrack plays where there is one.
 */
public class Sound {
    /**
     * Always false, so callers can tell that no music will play.
     */
    public boolean isActive() {
        return false;
    }

    public void start() {
    }

    public void stop() {
    }
}
