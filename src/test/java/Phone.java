import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode, one game per test JVM, and plays it with the
 * phone's keys.
 */
final class Phone {
    /**
     * Keypad characters serve as key codes: 8 down, 4 left, 6 right, 5 select.
     */
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int SELECT = '5';
    static final int CONFIRM = '*';
    static final int BACK = '#';

    static GameCanvas canvas;

    static void start() {
        // With the system class loader, the game and the tests share one copy of each class, so
        // the tests read the game's static fields.
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        waitFor("the game shows", () -> Main.midlet != null
                && Display.getDisplay(Main.midlet).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(Main.midlet).getCurrent();
    }

    /** Starts the game and skips the titles to the language menu. */
    static void startToLanguageMenu() {
        start();
        waitFor("the titles show", () -> GameCanvas.state == 1);
        press(SELECT);
        waitFor("the language menu", () -> GameCanvas.state == 2 && GameCanvas.screen == 15);
    }

    /** Picks a language (0 English, 1 Russian) and answers the SOUND? question. */
    static void startToMainMenu(int language, boolean sound) {
        startToLanguageMenu();
        for (int k = 0; k < language; k++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("the SOUND? question", () -> GameCanvas.screen == 7);
        if (!sound) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("the main menu", () -> GameCanvas.screen == 1);
    }

    /** Moves the cursor of the menu shown to the item with this value and selects it. */
    static void choose(int value) {
        // At most ten downs; if the value never comes up, whatever is under the cursor gets
        // selected.
        for (int k = 0; k < 10 && selectedValue() != value; k++) {
            press(DOWN);
        }
        press(SELECT);
    }

    static int selectedValue() {
        synchronized (canvas) {
            return GameCanvas.menuValues[GameCanvas.selectedItem];
        }
    }

    /**
     * Waits for the pick and sets every sprite to its pose (or sprite 0 to a wrong one) with
     * right, confirming each with select.
     */
    static void pickPoses(boolean right) {
        waitFor("the pick", () -> GameCanvas.state == 4 && GameCanvas.phase == 1);
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            int pose = GameCanvas.targetPoses[i];
            if (!right && i == 0) {
                // Adding 1 modulo spriteCount always gives a pose other than the target.
                pose = (pose + 1) % GameCanvas.spriteCount;
            }
            // Reaching pose p with p rights assumes each sprite starts at pose 0.
            for (int k = 0; k < pose; k++) {
                press(RIGHT);
            }
            press(SELECT);
        }
    }

    /** Picks every pose right, then confirms the win and the reward. */
    static void winLevel() {
        pickPoses(true);
        waitFor("the win", () -> GameCanvas.phase == 4);
        press(CONFIRM);
        waitFor("the reward", () -> GameCanvas.phase == 9);
        press(CONFIRM);
    }

    /** Waits until the game has run this many more steps. */
    static void frames(int count) {
        int tick;
        synchronized (canvas) {
            // Read under the lock, so the count starts from a finished step.
            tick = GameCanvas.animTick;
        }
        waitFor(count + " frames", () -> GameCanvas.animTick >= tick + count);
    }

    /** Waits, at most 60 s, until the condition holds, read under the lock that paint takes. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Until the canvas is known, Phone.class serves as the lock.
            synchronized (canvas != null ? canvas : Phone.class) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses and releases a key as the phone does, then waits until a game step took it. */
    static void press(int key) {
        // Waiting for the last key first keeps two presses from merging. Pressing and releasing
        // under the lock lets one game step see both.
        waitFor("the last key to be taken", () -> !canvas.keyWasReleased);
        synchronized (canvas) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
        waitFor("the key to be taken", () -> !canvas.keyWasReleased);
    }
}
