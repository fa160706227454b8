/*
 * Plays one English game with sound off, started once before all tests. Name order makes each test
 * continue from the screen and level the previous test left. The first four tests drive it only
 * through Phone key presses: a wrong pick in level 1-1, a win, the pause menu, and the level list.
 * The last two build SpriteSheet and Animation objects directly to check recolouring and sequence
 * playback.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game played on through its levels, so the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void startGame() {
        Phone.startToMainMenu(0, false);
    }

    @Test
    public void test1WrongPickShowsThePosesAgain() {
        Phone.choose(2);
        // With one level unlocked, value 2 goes straight to level 1-1. In test4, with two levels
        // unlocked, it opens the level list instead.
        Phone.waitFor("level 1-1", () -> GameCanvas.state == 4 && GameCanvas.selectedLevel == 0);
        // Sprite 0 gets its target pose plus one, modulo spriteCount, so the pick is always wrong.
        Phone.pickPoses(false);
        Phone.waitFor("the wrong pick", () -> GameCanvas.phase == 6);
        Phone.press(Phone.CONFIRM);
        Phone.waitFor("a new demo", () -> GameCanvas.phase == 7);
    }

    @Test
    public void test2RightPickWinsAndStartsTheNextLevel() {
        Phone.winLevel();
        Phone.waitFor("level 1-2", () -> GameCanvas.state == 4 && GameCanvas.selectedLevel == 1);
        // Winning 1-1 raises unlockedLevels from 1 to 2. Level 1 has seven x/y pairs in
        // Layout.spriteOffsets, hence 7 sprites.
        assertEquals(2, GameCanvas.unlockedLevels);
        assertEquals(7, GameCanvas.spriteCount);
    }

    @Test
    public void test3PauseMenuContinuesOrLeaves() {
        // This is level 1-2, which test2 started.
        Phone.waitFor("the pick", () -> GameCanvas.phase == 1);
        Phone.press(Phone.BACK);
        Phone.waitFor("the pause menu", () -> GameCanvas.phase == 2);
        Phone.choose(15);
        Phone.waitFor("the pick again", () -> GameCanvas.phase == 1);
        Phone.press(Phone.BACK);
        Phone.choose(16);
        Phone.waitFor("the main menu", () -> GameCanvas.state == 2 && GameCanvas.screen == 1);
    }

    @Test
    public void test4LevelListStartsTheChosenLevel() {
        Phone.choose(2);
        Phone.waitFor("the level list", () -> GameCanvas.screen == 8);
        // The list holds only unlocked levels, so it has two items here.
        assertArrayEquals(new String[] {"LEVEL 1-1", "LEVEL 1-2"}, GameCanvas.menuItems);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("level 1-2", () -> GameCanvas.state == 4 && GameCanvas.selectedLevel == 1);
    }

    /** Pixel (0, 0) of an image, without alpha. */
    private static int colour(Image image) {
        int[] rgb = new int[1];
        // Only pixel (0, 0) is read, and the alpha byte is masked off so transparency does not
        // affect the comparison.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static int paletteColour(byte[] pal, int palette, int colour) {
        // Skips the u8 count, then whole palettes, then colours. With a count of 10, palette 1 and
        // colour 2, the offset is 1 + 3 * (10 + 2) = 37.
        int at = 1 + 3 * ((pal[0] & 0xFF) * palette + colour);
        return (pal[at] & 0xFF) << 16 | (pal[at + 1] & 0xFF) << 8 | pal[at + 2] & 0xFF;
    }

    @Test
    public void test5PaletteRecoloursTheSheet() throws Exception {
        byte[] pal = StringTable.readResource("/data.pal");
        // Index 0 skips the palette file, so the images stay as their PNGs were decoded.
        SpriteSheet plain = new SpriteSheet("icons", "data.pal", 0, true, false);
        SpriteSheet recoloured = new SpriteSheet("icons", "data.pal", 1, true, false);
        for (int pose = 0; pose < 8; pose++) {
            // Images 2 to 9 are poses 0 to 7, and the corner pixel of pose p has palette colour 1
            // + p.
            assertEquals(paletteColour(pal, 0, 1 + pose), colour(plain.images[2 + pose]));
            assertEquals(paletteColour(pal, 1, 1 + pose), colour(recoloured.images[2 + pose]));
        }
    }

    @Test
    public void test6SequencesFinishOrLoop() {
        SpriteSheet icons = new SpriteSheet("icons", "data.pal", 0, true, false);
        Image target = Image.createImage(32, 32);
        int pose = colour(icons.images[2 + 3]);
        int wrong = colour(icons.images[10]);
        // Holding the canvas lock keeps the game's paint from using Animation.graphics while it
        // points at the test image.
        synchronized (Phone.canvas) {
            javax.microedition.lcdui.Graphics game = Animation.graphics;
            Animation.graphics = target.getGraphics();
            try {
                // 8 + p plays pose p once and holds it
                Animation shown = new Animation(icons, 0, 0, 8 + 3, false);
                // Each update advances step by one. After 29 updates step is 29, the last index of
                // this 30-frame sequence, so it is not yet finished.
                for (int k = 0; k < 29; k++) {
                    shown.update();
                }
                assertFalse(shown.finished);
                shown.update();
                assertTrue(shown.finished);
                // A finished, non-looping animation keeps redrawing its last frame.
                shown.update();
                assertEquals(pose, colour(target));
                // 48 + p alternates pose p and the wrong mark, and loops
                shown.setSequenceRelative(40, true);
                assertFalse(shown.finished);
                int[] seen = new int[17];
                for (int k = 0; k < 17; k++) {
                    shown.update();
                    seen[k] = colour(target);
                }
                assertArrayEquals(new int[] {pose, wrong, pose},
                        new int[] {seen[7], seen[8], seen[16]});
                assertFalse(shown.finished);
            } finally {
                // Restores the game's Graphics even if an assertion failed.
                Animation.graphics = game;
            }
        }
    }
}
