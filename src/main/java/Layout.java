/**
 * Offsets from the portrait's top-left corner (the portrait is 160x200, centred on the screen).
 */
public final class Layout {
    /** Per portrait, its three overlay parts, x then y. */
    public static final int[] partOffsets = {
        36, 44, 100, 44, 68, 150,
        30, 56, 106, 56, 68, 140,
        40, 36, 96, 36, 68, 160,
    };

    /**
     * Per level 0..8, its 6, 7 or 8 sprites, x then y: two rows, inside the screen with the
     * arrows beside the sprite (x - 7 .. x + 42).
     */
    public static final int[] spriteOffsets = {
        4, 30, 64, 30, 124, 30, 4, 110, 64, 110, 124, 110,
        0, 30, 42, 30, 84, 30, 126, 30, 21, 110, 63, 110, 105, 110,
        0, 30, 42, 30, 84, 30, 126, 30, 0, 110, 42, 110, 84, 110, 126, 110,
        4, 40, 64, 40, 124, 40, 4, 120, 64, 120, 124, 120,
        0, 40, 42, 40, 84, 40, 126, 40, 21, 120, 63, 120, 105, 120,
        0, 40, 42, 40, 84, 40, 126, 40, 0, 120, 42, 120, 84, 120, 126, 120,
        4, 50, 64, 50, 124, 50, 4, 130, 64, 130, 124, 130,
        0, 50, 42, 50, 84, 50, 126, 50, 21, 130, 63, 130, 105, 130,
        0, 50, 42, 50, 84, 50, 126, 50, 0, 130, 42, 130, 84, 130, 126, 130,
    };
}
