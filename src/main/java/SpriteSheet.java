import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images with a frame table and animation sequences, read from "/" + name + ".bin" (big-endian):
 * u8 image count, an int size per image, the PNG images back to back; then, with frames, a u16
 * count of s16 values (three a frame: image, x offset, y offset), a u8 sequence count and per
 * sequence a u8 length and that many u8 frame numbers.
 */
public final class SpriteSheet {
    public Image[] images;
    public short[] frameData;
    public byte[][] sequences;

    /**
     * A palette file holds a u8 colour count, then palettes of that many RGB triples. With a
     * palette index above 0, each pixel of a palette 0 colour takes the same colour of that
     * palette. The mirror flag flips every image left to right.
     */
    public SpriteSheet(String name, String paletteFile, int paletteIndex, boolean withFrames,
            boolean mirror) {
        try {
            int[] from = null;
            int[] to = null;
            // With index 0 no palette is read, and the images keep their own colours.
            if (paletteFile != null && paletteIndex != 0) {
                DataInputStream pal = new DataInputStream(
                        getClass().getResourceAsStream("/" + paletteFile));
                int colours = pal.readUnsignedByte();
                from = readPalette(pal, colours);
                // Palette 0 has been read, so this skips palettes 1 to index - 1 of 3 * colours
                // bytes each. With 16 colours and index 3, it skips 96 bytes.
                pal.skipBytes(3 * colours * (paletteIndex - 1));
                to = readPalette(pal, colours);
                pal.close();
            }

            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/" + name + ".bin"));
            // The count is a u8, so a sheet holds at most 255 images.
            int[] sizes = new int[in.readUnsignedByte()];
            for (int k = 0; k < sizes.length; k++) {
                sizes[k] = in.readInt();
            }
            images = new Image[sizes.length];
            for (int k = 0; k < sizes.length; k++) {
                byte[] data = new byte[sizes[k]];
                in.readFully(data);
                Image image = Image.createImage(data, 0, data.length);
                if (from != null) {
                    image = recolour(image, from, to);
                }
                if (mirror) {
                    image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
                            Sprite.TRANS_MIRROR);
                }
                images[k] = image;
            }

            if (withFrames) {
                frameData = new short[in.readUnsignedShort()];
                for (int k = 0; k < frameData.length; k++) {
                    frameData[k] = in.readShort();
                }
                sequences = new byte[in.readUnsignedByte()][];
                for (int k = 0; k < sequences.length; k++) {
                    // Lengths are u8, so at most 255 steps. Animation.update reads step 0, so a
                    // played sequence needs at least one frame.
                    sequences[k] = new byte[in.readUnsignedByte()];
                    in.readFully(sequences[k]);
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    private static int[] readPalette(DataInputStream in, int colours) throws IOException {
        int[] palette = new int[colours];
        for (int k = 0; k < colours; k++) {
            // Packed as 0xRRGGBB to compare with the low 24 bits of getRGB.
            palette[k] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8
                    | in.readUnsignedByte();
        }
        return palette;
    }

    private static Image recolour(Image image, int[] from, int[] to) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int p = 0; p < rgb.length; p++) {
            for (int c = 0; c < from.length; c++) {
                // Alpha is ignored when matching and kept when writing. The first matching palette
                // 0 colour wins.
                if ((rgb[p] & 0xFFFFFF) == from[c]) {
                    rgb[p] = rgb[p] & 0xFF000000 | to[c];
                    break;
                }
            }
        }
        // true keeps the alpha channel, so transparent pixels stay transparent.
        return Image.createRGBImage(rgb, w, h, true);
    }
}
