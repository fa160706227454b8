import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The music: /music.mid looping through the media API, played while sound is on
 * (GameCanvas.soundOn) at the tempo that GameCanvas.speed sets.
 */
public final class MusicTrack extends Sound {
    Player player;
    private int playerSpeed;
    private byte[] track;

    /**
     * The first player plays the track as written. GameCanvas.speed is not loaded yet, so the
     * first start() replaces it when the speed differs.
     */
    public MusicTrack() {
        try {
            track = StringTable.readResource("/music.mid");
            // Speed 3 leaves the tempo as written: 6 / (3 + 3) = 1.
            makePlayer(3);
        } catch (Exception e) {
            // Any failure leaves player null, so isActive is false and start and stop do nothing.
            player = null;
        }
    }

    public boolean isActive() {
        return player != null;
    }

    /**
     * Called every frame: plays only while sound is on, and does nothing when already playing.
     */
    public void start() {
        if (player == null || GameCanvas.soundOn != 1) {
            return;
        }
        try {
            // The tempo is written into the player's data, so a new speed needs a new player.
            if (playerSpeed != GameCanvas.speed) {
                player.close();
                makePlayer(GameCanvas.speed);
            }
            if (player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Speed scales the track's tempo event (FF 51 03, then three bytes of microseconds per
     * quarter) by 6 / (speed + 3): 3 plays as written, 5 fastest and 1 slowest.
     */
    private void makePlayer(int speed) throws Exception {
        // Scaling a copy keeps track as written, so each speed scales the original tempo and never
        // an already scaled one.
        byte[] data = new byte[track.length];
        System.arraycopy(track, 0, data, 0, data.length);
        // k + 5 < length keeps all three tempo bytes in range. Only the first tempo event is
        // changed.
        for (int k = 0; k + 5 < data.length; k++) {
            if (data[k] == (byte) 0xFF && data[k + 1] == 0x51 && data[k + 2] == 3) {
                int tempo = (data[k + 3] & 0xFF) << 16 | (data[k + 4] & 0xFF) << 8
                        | data[k + 5] & 0xFF;
                // For example, 500000 becomes 375000 at speed 5 and 750000 at speed 1. The product
                // stays under 6 * 0xFFFFFF, which fits an int.
                tempo = tempo * 6 / (speed + 3);
                data[k + 3] = (byte) (tempo >> 16);
                data[k + 4] = (byte) (tempo >> 8);
                data[k + 5] = (byte) tempo;
                break;
            }
        }
        player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        // MicroEmulator hands back a closed player when no synthesizer could be opened.
        if (player.getState() == Player.CLOSED) {
            throw new MediaException("no synthesizer");
        }
        // -1 loops without end.
        player.setLoopCount(-1);
        player.prefetch();
        // start compares this with GameCanvas.speed to decide whether to remake the player.
        playerSpeed = speed;
    }
}
