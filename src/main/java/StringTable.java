import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The strings of one language. A .lng resource is UTF-8 text with one string a line, and the line
 * number (from 0) is the string's index.
 */
public final class StringTable {
    public static String[] strings;

    /**
     * Reads the resource whole and replaces strings. Spaces at the end of a line are kept.
     */
    public static void load(String path) throws IOException {
        String text = new String(readResource(path), "UTF-8");

        // Newlines plus one: a trailing newline gives a last empty string, and empty text gives
        // one empty string.
        int count = 1;
        for (int k = 0; k < text.length(); k++) {
            if (text.charAt(k) == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        for (int k = 0; k < count; k++) {
            // Only '\n' ends a line, so a '\r' before it stays in the string.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines[k] = text.substring(start, end);
            start = end + 1;
        }
        // The table is replaced only after the whole resource is read, so a failed load keeps the
        // old strings.
        strings = lines;
    }

    /**
     * All bytes of a resource. A stream from a jar may not know its length, so this reads to the
     * end.
     */
    static byte[] readResource(String path) throws IOException {
        InputStream in = StringTable.class.getResourceAsStream(path);
        if (in == null) {
            // A missing resource throws, naming the path, and never yields null.
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
