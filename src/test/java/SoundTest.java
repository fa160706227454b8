/*
 * Starts with sound on and checks that music really plays by reading the host player's sequencer
 * through reflection. It then turns sound off and on from the settings and steps through the
 * speeds. Each speed rebuilds the player with a scaled tempo, which changes the track's length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

/** With the null sound device the music plays after SOUND? YES, stops when sound is turned off,
 * and SPEED sets its tempo. */
public class SoundTest {
    /** The host player's sequencer, which plays the track. */
    private static Sequencer sequencer() throws Exception {
        Player player = ((MusicTrack) GameCanvas.audio).player;
        // The private field "sequencer" belongs to the emulator's player class, so setAccessible
        // is needed to read it.
        Field field = player.getClass().getDeclaredField("sequencer");
        field.setAccessible(true);
        return (Sequencer) field.get(player);
    }

    private static boolean playing() {
        try {
            // Both the player state and the running sequencer must agree before the music counts
            // as playing.
            return ((MusicTrack) GameCanvas.audio).player.getState() == Player.STARTED
                    && sequencer().isRunning();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void musicFollowsTheSoundSettings() throws Exception {
        Phone.startToLanguageMenu();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the SOUND? question", () -> GameCanvas.screen == 7);
        // The first answer of SOUND? is yes; StartTest presses DOWN for no.
        Phone.press(Phone.SELECT);
        Phone.waitFor("the music in the main menu", () -> GameCanvas.screen == 1 && playing());

        Phone.choose(3);
        Phone.waitFor("the settings", () -> GameCanvas.screen == 2);
        Phone.choose(7);
        // A few steps give MusicTrack.start and stop time to run after the toggle.
        Phone.frames(5);
        assertEquals(0, GameCanvas.soundOn);
        assertFalse(playing());
        Phone.press(Phone.SELECT);
        Phone.waitFor("the music again", () -> GameCanvas.soundOn == 1 && playing());

        assertEquals(3, GameCanvas.speed);
        long[] length = new long[6];
        length[3] = sequencer().getMicrosecondLength();
        // Each SELECT moves speed 3 to 4, 5, then wraps to 1. The tempo is scaled by 6 / (speed +
        // 3), so 500000 µs per quarter becomes 375000 at speed 5 and 750000 at speed 1, which
        // orders the lengths.
        Phone.choose(43);
        for (int speed : new int[] {4, 5, 1}) {
            Phone.waitFor("speed " + speed, () -> GameCanvas.speed == speed && playing());
            length[speed] = sequencer().getMicrosecondLength();
            Phone.press(Phone.SELECT);
        }
        assertTrue(length[5] < length[4] && length[4] < length[3] && length[3] < length[1]);
    }
}
