/*
 * Builds a table from integer id to text at construction; getString gives an empty string for
 * unknown ids.
 */
import java.util.Hashtable;

/** The game's texts by id, read from lines "id=text" ("\n" in a text is a line break). */
public final class StringTable
{
    private final Hashtable table = new Hashtable();

    StringTable(String path)
    {
        String data = GameScreen.readText(path);
        int at = 0;
        while (at < data.length()) {
            int end = data.indexOf('\n', at);
            if (end < 0) {
                end = data.length();
            }
            int equals = data.indexOf('=', at);
            // Lines with no id before '=' and lines starting with '#' are skipped.
            if (equals > at && equals < end && data.charAt(at) != '#') {
                StringBuffer text = new StringBuffer(data.substring(equals + 1, end));
                // Scanning backward turns each backslash-n pair into a newline without moving the
                // chars still to be checked.
                for (int i = text.length() - 2; i >= 0; i--) {
                    if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                        text.deleteCharAt(i + 1);
                        text.setCharAt(i, '\n');
                    }
                }
                // A non-numeric id throws out of the constructor.
                table.put(Integer.valueOf(data.substring(at, equals).trim()), text.toString());
            }
            at = end + 1;
        }
    }

    public String getString(int id)
    {
        String text = (String) table.get(new Integer(id));
        return text == null ? "" : text;
    }
}
