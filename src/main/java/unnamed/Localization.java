/*
 * Loads a message bundle in properties format, from a class resource or a byte array, into one
 * shared static table, and formats messages by filling {n} placeholders from an argument array.
 * formatMessage loads the bundle on first use from the microedition.locale system property, and
 * getMessage is its form without arguments. Parsing runs through loadProperties, which calls
 * readLine, hasLineContinuation and unescape. A separate language list fills two parallel arrays
 * that indexOfLanguage searches. formatDate caches month names from the bundle on its first call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class Localization {

    /**
     * Filled on the first formatDate call and kept from then on, even if another bundle is loaded
     * later.
     */
    private static String[] monthNames;

    /**
     * Null until a bundle loads. Each successful load replaces it with a new table.
     */
    private static Hashtable messages;

    /**
     * Parallel to languageNames: entry i of one belongs with entry i of the other.
     */
    public static String[] languageCodes;

    public static String[] languageNames;

    /**
     * The resource name is built by inserting "_" plus the locale before the extension. For
     * example, "en-US" first tries /res/i18n/messages_en_US.properties, then
     * /res/i18n/messages_en.properties from its first two characters, and last the fixed
     * messages_en_us file. A null or one-character locale goes straight to that fixed file.
     */
    public static boolean loadBundle(String locale) {
        InputStream inp = null;
        Class runtime = new Localization().getClass();

        try {
            if(locale != null && locale.length() > 1) {
                int suffixStart = "/res/i18n/messages.properties".lastIndexOf('.');
                String prefix = "/res/i18n/messages.properties".substring(0,suffixStart);
                String suffix = "/res/i18n/messages.properties".substring(suffixStart);
                locale = locale.replace('-', '_');
                inp = runtime.getResourceAsStream(prefix + "_" + locale + suffix);
                if(inp == null) {
                    inp = runtime.getResourceAsStream(prefix + "_" + locale.substring(0,2) + suffix);
                }
            }

            if(inp == null) {
                inp = runtime.getResourceAsStream("/res/i18n/messages_en_us.properties");
            }

            if(inp != null) {
                // The table is set before parsing, so a parse error returns false through the
                // catch and leaves a partly filled table in place.
                messages = new Hashtable();
                loadProperties(inp);
                return true;
            }
            Logger.error("Error when initializing localization support, reason: No messages found");
            return false;
        }
        catch (Exception ex) {
            Logger.log(ex, false, "Error when initializing localization support");
            return false;
        }
        finally {
            if(inp != null) try { inp.close(); } catch (IOException e) {}
        }
    }

    /**
     * True only when the given bytes were parsed. A null bundle or a parse failure falls back to
     * loadBundle(locale) from resources and returns false, whatever that fallback does.
     */
    public static boolean loadBundle(String locale, byte[] bundle) {
        ByteArrayInputStream inp = null;
        try {
            if(bundle == null) {
                loadBundle(locale);
            }
            else {
                inp = new ByteArrayInputStream(bundle);
            }

            if(inp == null) {
                loadBundle(locale);
                return false;
            }
            else {
                messages = new Hashtable();
                loadProperties(inp);
                return true;
            }
        }
        catch (Exception ex) {
            loadBundle(locale);
            return false;
        }
    }

    public static final String getMessage(String id) {
        return formatMessage(id, null);
    }

    /**
     * Only braces at nesting level one mark an argument. For example, "Found {0} of {1}" with args
     * {"3","5"} gives "Found 3 of 5". Inner braces become part of the argument text, which then
     * fails to parse and gives "???". An id missing from the table is returned unchanged.
     */
    public static final String formatMessage(String id, Object[] args) {
        // If loading fails, the id itself is returned, and the next call tries to load again.
        if (messages == null) {
            if(! loadBundle(System.getProperty("microedition.locale"))) {
                return id;
            }
        }
        StringBuffer buf = new StringBuffer();

        String pattern;
        if((pattern = (String)messages.get(id)) == null)
            return id;

        int len = pattern.length();
        int level = 0, argStart = -1;
        int prevEnd = 0;
        for (int i = 0; i < len; i++) {
            if (pattern.charAt(i) == '{') {
                level++;
                if (level == 1) {
                    argStart = i;
                    buf.append(pattern.substring(prevEnd, i));
                    prevEnd = i;
                }
            }
            if (pattern.charAt(i) == '}') {
                if (level == 1) {
                    buf.append(Localization.getArgument(
                        pattern.substring(argStart+1, i), args));
                    argStart = -1;
                    prevEnd = i+1;
                }
                level--;
            }
        }

        // A '{' never closed makes the rest of the pattern the argument: "a {0" with args {"x"}
        // gives "a x".
        if (level > 0)
            buf.append(getArgument(pattern.substring(argStart+1), args));
        else
            buf.append(pattern.substring(prevEnd));

        return buf.toString();
    }

    /**
     * Replaces the table directly, and month names already cached by formatDate stay as they were.
     */
    public static void setMessages(Hashtable messages) {
        Localization.messages = messages;
    }

    public static Hashtable getMessages() {
        return messages;
    }







    /**
     * Blank lines and lines whose first non-blank character is '#' or '!' are skipped. A line
     * ending in an unescaped backslash is joined to the next line, with that line's leading
     * whitespace dropped. When a key appears again, its later value replaces the earlier one.
     */
    private static synchronized void loadProperties(InputStream instream) throws IOException {
        InputStreamReader inp = new InputStreamReader(instream, "utf-8");
        String WHITE_SPACE = " \t\r\n\f";

        String line;
        while ((line = readLine(inp)) != null) {
            if (line.length() == 0)
                continue;

            int llen = line.length();

            // read until we find a nonwhitespace char
            int idx = 0;
            while (idx < llen && WHITE_SPACE.indexOf(line.charAt(idx)) != -1)
                idx++;

            // are we at the end of line yet?
            if (idx == llen)
                continue;

            // starting char is '#' or '!' --> comment
            char ch = line.charAt(idx);
            if (ch == '#' || ch == '!')
                continue;

            // check for multiline values

            while (hasLineContinuation(line)) {
                // easy string append
                String nextLine = readLine(inp);
                if (nextLine == null)
                    nextLine = "";
                // Only the single continuation backslash is dropped, and any escaped backslashes
                // before it stay.
                String loppedLine = line.substring(0, llen - 1);

                // skip leading whitespaces in the following line
                int startIdx = 0;
                while (startIdx < nextLine.length()
                    && WHITE_SPACE.indexOf(nextLine.charAt(startIdx)) != -1)
                    startIdx++;
                nextLine = nextLine.substring(startIdx, nextLine.length());

                line = new String(loppedLine + nextLine);
                llen = line.length();
            }

            // find first occurrence of a value separator (space/tab/colon)

            // find key
            int keyStart = idx;

            // find end of key
            int keyEnd = idx;
            while (keyEnd < llen && WHITE_SPACE.indexOf(line.charAt(keyEnd)) == -1 &&
                "=: \t\r\n\f".indexOf(line.charAt(keyEnd)) == -1) {

                // A backslash makes the next character part of the key. For example, "a\=b=c" ends
                // the key at the second '=', and unescape then turns it into "a=b" with value "c".
                if (line.charAt(keyEnd) == '\\')
                    keyEnd++;
                keyEnd++;
            }

            // skip over whitespace after key
            int valueStart = keyEnd;
            while (valueStart < llen &&
                WHITE_SPACE.indexOf(line.charAt(valueStart)) != -1)
                valueStart++;

            // if the next character is one of the key-value-separators
            // move forward by one character
            if (valueStart < llen && "=:".indexOf(line.charAt(valueStart)) != -1) {
                valueStart++;
            }

            // skip whitespace preceding the value
            while (valueStart < llen &&
                WHITE_SPACE.indexOf(line.charAt(valueStart)) != -1)
                valueStart++;

            String key =  line.substring(keyStart,keyEnd);
            // A key that runs to the end of the line, such as "KEY" alone, gets an empty value.
            String value = (keyEnd < llen) ? line.substring(valueStart, llen) : "";
            key = unescape(key);
            value = unescape(value);

            messages.put(key, value);
        }
    }

    /**
     * '\r' and '\n' each end a line, so a "\r\n" pair also yields an empty line, which
     * loadProperties skips. Null comes only at end of stream with nothing read, so a last line
     * with no newline is still returned.
     */
    private static String readLine(InputStreamReader inp) throws IOException {
        StringBuffer line = new StringBuffer("");

        int ch;
        while ((ch = inp.read()) != -1) {
            if (ch == '\r') {
                break;
            }
            else if(ch == '\n') {
                break;
            }

            line.append((char) ch);
        }

        if(ch == -1) {
            if (line.length() > 0) {
                return line.toString();
            }
            else {
                return null;
            }
        }
        return line.toString();
    }

    /**
     * An odd count of trailing backslashes means the last one is not escaped. A line ending in two
     * backslashes ends with a literal backslash, while three mean a continuation.
     */
    private static boolean hasLineContinuation(String line) {
        int slashCount = 0;
        int idx = line.length() - 1;

        while((idx >= 0) && (line.charAt(idx--) == '\\')) {
            slashCount++;
        }

        if (slashCount % 2 == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    private static String unescape(String s) {
        int len = s.length();
        StringBuffer out = new StringBuffer(len);
        int i = 0;
        while (i < len) {
            char c = s.charAt(i++);
            if (c == '\\') {
                c = s.charAt(i++);
                if (c == 'u') {
                    int r = 0;
                    int k = 0;
                    while (k < 4) {
                        char cx = s.charAt(i++);
                        int cv;
                        switch (cx) {
                            default:
                                return "???";

                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // Each digit shifts the total four bits left: "0041" goes 0, 0, 4,
                                // then 4*16+1 = 65, giving 'A'.
                                cv = (r << 4) + cx - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                cv = (r << 4) + 10 + cx - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                cv = (r << 4) + 10 + cx - 'A';
                                break;
                        }
                        r = cv;
                        k++;
                    }
                    out.append((char) r);
                    continue;
                }
                else if (c == 't') {
                    c = '\t';
                }
                else if (c == 'r') {
                    c = '\r';
                }
                else if (c == 'n') {
                    c = '\n';
                }
                else if (c == 'f') {
                    c = '\f';
                }
                out.append(c);
                continue;
            }
            out.append(c);
        }

        return out.toString();
    }

    /**
     * A placeholder that is not a number, an index outside args, a null args array or a null
     * element all give "???".
     */
    private static String getArgument(String var, Object[] args) {
        try {
            int varval = Integer.parseInt(var);
            if (args == null || varval<0 || varval>=args.length
                || args[varval] == null) {
                return "???";
            }
            else {
                return args[varval].toString();
            }
        } catch (NumberFormatException e) {
            return "???";
        }
    }

    /**
     * month is 1-based. Month 3 reads index 2, the "MAR" message, giving "<MAR text> 5, <year>"
     * for day 5. A month outside 1 to 12 throws an array index exception.
     */
    public static String formatDate(int month, int day, int year) {
        if(monthNames == null) {
            monthNames = new String[]{
                formatMessage("JAN", null),
                formatMessage("FEB", null),
                formatMessage("MAR", null),
                formatMessage("APR", null),
                formatMessage("MAY", null),
                formatMessage("JUN", null),
                formatMessage("JUL", null),
                formatMessage("AUG", null),
                formatMessage("SEP", null),
                formatMessage("OCT", null),
                formatMessage("NOV", null),
                formatMessage("DEC", null)
            };
        }
        return new StringBuffer().append(monthNames[month-1]).append(' ').append(day).append(", ").append(year).toString();
    }


    /**
     * The first line gives the count of entries. Each later line holds a code and then a name, and
     * a name of several words is joined again with single spaces.
     */
    public static void loadLanguages(InputStream source) {
        // These defaults last only if reading fails before the count is parsed. A failure after
        // that leaves the newly sized arrays partly null.
        languageCodes = new String[] { "et_et" };
        languageNames = new String[] { "Eesti " };
        try {
            if(source == null) {
                source = new Localization().getClass().getResourceAsStream("/res/i18n/languages.txt");
            }
            Reader utf8In;
            int size = Integer.parseInt(TextUtils.readLine(utf8In=TextUtils.utf8Reader(source)));
            languageCodes = new String[size];
            languageNames = new String[size];
            for (int i=0; i<size; i++) {
                String line = TextUtils.readLine(utf8In).trim();
                String[] parts = TextUtils.split(line, ' ');
                if(parts.length >= 1) {
                    languageCodes[i] = parts[0];
                    // A line with a code only shows the code as its name.
                    languageNames[i] = parts[parts.length > 1 ? 1 : 0];
                    for (int part=2; part<parts.length; part++) {
                        languageNames[i] += (' ' + parts[part]);
                    }
                }
                else throw new Exception("Invalid language specified: " + line);
            }
            utf8In.close();
        }
        catch (Exception ex) {
            Logger.log(ex, false, "Error reading languages.txt");
        }
        finally {
            if(source != null) try { source.close(); } catch (IOException e) {}
        }
    }

    /**
     * A null array reads the bundled /res/i18n/languages.txt resource.
     */
    public static void loadLanguages(byte[] languages) {
        try {
            if(languages == null) loadLanguages((InputStream)null);
            else {
                ByteArrayInputStream in;
                loadLanguages(in=new ByteArrayInputStream(languages));
                in.close();
            }
        }
        catch (Exception ex ) {
            Logger.log(ex, false, "Could not load language list");
        }
    }

    /**
     * Looks for an exact code match in order, and returns -1 when no code matches.
     */
    public static int indexOfLanguage(String code) {
        for (int i=0; i<languageCodes.length; i++) {
            if(languageCodes[i].equals(code)) return i;
        }
        return -1;
    }
}
