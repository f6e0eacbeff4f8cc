/*
 * Loads a key-to-text table once from a bundled UTF-8 resource and serves lookups from it.
 * readLines splits any text resource into its non-empty lines, and Assets.loadPack uses it for the
 * sprite packs as well. get returns null for an unknown key, and for every key if load has not run
 * or failed to read the file.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts, read by key from /res/strings.txt: UTF-8 lines of "Key=Text".
 */
public class Strings {
    private static final Hashtable texts = new Hashtable();

    public static void load() {
        try {
            Vector lines = readLines("/res/strings.txt");
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                // Only the first '=' splits the line, so "B=x=y" maps B to "x=y". A line with no
                // '=', or one that starts with '=', is skipped, and a repeated key keeps its last
                // text.
                int separator = line.indexOf('=');
                if (separator > 0) {
                    texts.put(line.substring(0, separator), line.substring(separator + 1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String get(String key) {
        return (String) texts.get(key);
    }

    /** The non-empty lines of a UTF-8 text resource. */
    static Vector readLines(String path) throws IOException {
        InputStream stream = Strings.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IOException("Missing resource " + path);
        }
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            // The end of input flushes the last line just as a newline does, so a file without a
            // trailing newline loses nothing. Dropping '\r' makes CRLF files read the same as LF
            // files.
            if (c == '\n' || c == -1) {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
        return lines;
    }
}
