import java.util.Hashtable;
import java.util.Vector;

/**
 * The sprite packs: text resources of one sprite a line, "name frameWidth frameHeight frameCount".
 */
public class Assets {
    private static Assets instance;

    private final Hashtable definitions = new Hashtable();

    public static Assets getInstance() {
        if (instance == null) {
            instance = new Assets();
        }
        return instance;
    }

    /** Reads the pack's definitions, showing the loading bar as it goes when showProgress is set. */
    public void loadPack(String path, boolean showProgress) throws Exception {
        Vector lines = Strings.readLines(path);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int[] definition = new int[3];
            // A line without a space makes end -1 here and substring throws, so loadPack stops at
            // that line and keeps the definitions read before it.
            int end = line.indexOf(' ');
            String name = line.substring(0, end);
            for (int field = 0; field < definition.length; field++) {
                int start = end + 1;
                end = line.indexOf(' ', start);
                // The last field runs to the end of the line, and any fields after the third are
                // ignored. For example, "ball 8 8 4" gives {8, 8, 4}.
                definition[field] = Integer.parseInt(line.substring(start, end == -1 ? line.length() : end));
            }
            // A later line or pack with the same name replaces the earlier definition.
            definitions.put(name, definition);
            if (showProgress) {
                GameCanvas.getInstance().setProgress((i + 1) * 100 / lines.size(), true);
            }
        }
    }

    /** The definition {frameWidth, frameHeight, frameCount} of the named sprite. */
    public int[] load(String name) {
        // Null for a name that no loaded pack defines.
        return (int[]) definitions.get(name);
    }
}
