/*
 * Starts the game, answers no to sound, and backs out of EXIT once. It then raises the speed and
 * confirms EXIT, and the game ends. Finally it polls the record store until the saved settings
 * show up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The game starts in the phone, and EXIT asks before it ends the game and saves the settings. */
public class StartTest {
    @Test
    public void startsAndExitsAfterAsking() throws Exception {
        Phone.startToLanguageMenu();
        // Each language name is written in its own language.
        assertArrayEquals(new String[] {"ENGLISH", "РУССКИЙ"}, GameCanvas.menuItems);

        Phone.press(Phone.SELECT);
        Phone.waitFor("the SOUND? question", () -> GameCanvas.screen == 7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 1);
        assertEquals("PLAY", GameCanvas.menuItems[0]);
        Phone.frames(5);
        // With sound off the player exists but is never started.
        assertNotEquals(Player.STARTED, ((MusicTrack) GameCanvas.audio).player.getState());

        Phone.choose(6);
        Phone.waitFor("EXIT?", () -> GameCanvas.screen == 5);
        Phone.choose(13);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 1);
        // Declining leaves the cursor on the EXIT item.
        assertEquals(6, Phone.selectedValue());

        Phone.choose(3);
        // One selection of the speed item raises it from 3 to 4.
        Phone.choose(43);
        Phone.waitFor("speed 4", () -> GameCanvas.speed == 4);
        Phone.press(Phone.BACK);
        Phone.choose(6);
        Phone.choose(12);
        Phone.waitFor("the end of the game", () -> GameCanvas.state == -1);
        // sound off, one level unlocked, speed 4
        Phone.waitFor("the settings saved", () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("VMSG2008", false);
                return Arrays.equals(new byte[] {0, 1, 4, 0}, store.getRecord(1));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
