import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of a sprite sheet's frames, one frame each update.
 */
public final class Animation {
    /**
     * Shared by every Animation and must be set before update is called; update draws through it.
     */
    public static Graphics graphics;

    public int x;
    public int y;
    public int sequence;
    public boolean finished;

    private final SpriteSheet sheet;
    private boolean loop;
    private int step;

    public Animation(SpriteSheet sheet, int x, int y, int sequence, boolean loop) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
        this.sequence = sequence;
        this.loop = loop;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Changes the sequence and looping only; the frame goes on from where it was.
     */
    public void setSequence(int sequence, boolean loop) {
        this.sequence = sequence;
        this.loop = loop;
    }

    public void restartSequence() {
        step = 0;
        finished = false;
    }

    /**
     * Unlike setSequence, this restarts at step 0, because the old step may lie past the end of
     * the new sequence.
     */
    public void setSequenceRelative(int delta, boolean loop) {
        setSequence(sequence + delta, loop);
        restartSequence();
    }

    /**
     * Draws the current frame at its offset from (x, y) and steps. At the end of the sequence a
     * looping animation starts over, and another holds its last frame and is finished.
     */
    public void update() {
        byte[] frames = sheet.sequences[sequence];
        // frameData holds three values per frame (image, x offset, y offset), so frame n starts at
        // 3n: frame 5 is at 15. The mask reads frame numbers 128 to 255 as unsigned.
        int frame = (frames[step] & 0xFF) * 3;
        graphics.drawImage(sheet.images[sheet.frameData[frame]], x + sheet.frameData[frame + 1],
                y + sheet.frameData[frame + 2], Graphics.TOP | Graphics.LEFT);
        // Once finished, step stays on the last frame, so later calls keep drawing it.
        if (step < frames.length - 1) {
            ++step;
        } else if (loop) {
            step = 0;
        } else {
            finished = true;
        }
    }
}
