/*
 * Picks Russian and compares menus and wrapped texts with the lines of ru.lng. The file is read
 * directly and indexed the same way StringTable numbers its lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language menu loads the chosen strings, and HELP and ABOUT show their text wrapped. */
public class StringsTest {
    @Test
    public void russianMenusAndTexts() throws Exception {
        Phone.startToMainMenu(1, false);
        // A limit of -1 keeps trailing empty lines, so indices match StringTable.load.
        String[] ru = new String(StringTable.readResource("/ru.lng"), "UTF-8").split("\n", -1);
        assertEquals(ru[2], GameCanvas.menuItems[0]);

        Phone.choose(4);
        Phone.waitFor("the help text", () -> GameCanvas.screen == 3);
        assertTrue(GameCanvas.wrappedText.length > 1);
        assertEquals(ru[1], String.join(" ", GameCanvas.wrappedText));
        Phone.press(Phone.CONFIRM);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 1);
        assertEquals(4, Phone.selectedValue());

        Phone.choose(5);
        Phone.waitFor("the about text", () -> GameCanvas.screen == 4);
        assertTrue(GameCanvas.wrappedText.length > 1);
        Phone.press(Phone.CONFIRM);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 1);
        assertEquals(5, Phone.selectedValue());

        // "SOUND: " and "SPEED: " keep the space before their value
        Phone.choose(3);
        Phone.waitFor("the settings", () -> GameCanvas.screen == 2);
        // One game step gives the settings screen time to build its items.
        Phone.frames(1);
        // The speed item appends the int 3 to its label.
        assertArrayEquals(new String[] {ru[7] + ru[8], ru[43] + 3},
                new String[] {GameCanvas.menuItems[2], GameCanvas.menuItems[3]});
        assertTrue(ru[7].endsWith(" "));
    }
}
