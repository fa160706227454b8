import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Winning the ninth level shows the ending text, then name entry, and RECORDS lists the names. */
public class EndingTest {
    /** Plays level 3-3 from the level list, wins it and reads the ending text. */
    private static void winLastLevel() {
        Phone.choose(2);
        Phone.waitFor("the level list", () -> GameCanvas.screen == 8);
        // Eight downs from the first item reach the ninth level. This needs unlockedLevels 9.
        for (int k = 0; k < 8; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("level 3-3", () -> GameCanvas.state == 4 && GameCanvas.selectedLevel == 8);
        Phone.winLevel();
        Phone.waitFor("the ending text", () -> GameCanvas.state == 2 && GameCanvas.screen == 11);
        // The wrapped lines, joined with single spaces, give back string 39.
        assertEquals(StringTable.strings[39], String.join(" ", GameCanvas.wrappedText));
        Phone.press(Phone.CONFIRM);
        Phone.waitFor("name entry", () -> GameCanvas.screen == 10);
    }

    private static int letters(String name) {
        // One character per byte, first letter lowest, as in the low 24 bits of a scores entry:
        // "CBB" is 0x424243.
        return name.charAt(0) | name.charAt(1) << 8 | name.charAt(2) << 16;
    }

    @Test
    public void namesEnterTheRecords() {
        Phone.startToMainMenu(0, false);
        // Set under the canvas lock because the game thread reads it.
        synchronized (Phone.canvas) {
            GameCanvas.unlockedLevels = 9;
        }

        winLastLevel();
        // Each letter starts as the one before it, so this enters C, B and B, and the last select
        // ends the entry.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 1);
        Phone.choose(34);
        Phone.waitFor("the records", () -> GameCanvas.screen == 9);
        // The mask drops the bits above the three letters.
        assertEquals(letters("CBB"), GameCanvas.scores[1] & 0xFFFFFF);
        Phone.press(Phone.CONFIRM);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 1);

        // a finished name entry does not open again on the way back to the main menu
        Phone.choose(2);
        Phone.waitFor("the level list", () -> GameCanvas.screen == 8);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the pick", () -> GameCanvas.state == 4 && GameCanvas.phase == 1);
        Phone.press(Phone.BACK);
        Phone.choose(16);
        Phone.waitFor("the menu", () -> GameCanvas.state == 2 && GameCanvas.screen != 0);
        assertEquals(1, GameCanvas.screen);

        // left from A wraps to Z; the new name goes first and pushes the first one down
        winLastLevel();
        Phone.press(Phone.LEFT);
        for (int k = 0; k < 4; k++) {
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor("the main menu", () -> GameCanvas.screen == 1);
        assertEquals(letters("ZZZ"), GameCanvas.scores[1] & 0xFFFFFF);
        // The first name moved from index 1 to index 3.
        assertEquals(letters("CBB"), GameCanvas.scores[3] & 0xFFFFFF);
    }
}
