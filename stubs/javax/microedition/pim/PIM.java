// Stand-in for the JSR-75 PIM API's javax.microedition.pim.PIM, with only the members the app
// calls: it opens the phone's contact list, read-only.
//
// There is no phone book on the host, so the contacts are read from a small UTF-8 text file whose
// path is the system property "standin.pim.contacts". One contact per line:
//     name;number[;number...]
// Empty lines and lines starting with '#' are skipped; a line without ';' is a name with no number.
// Without the property, or when the file cannot be read, openPIMList throws PIMException.
// The app only looks for this API when the system property "microedition.pim.version" is set.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class PIM {

    /** list type: the phone book */
    public static final int CONTACT_LIST = 1;

    /** open mode: read only */
    public static final int READ_ONLY = 1;

    /** system property naming the contacts file */
    static final String CONTACTS_PROPERTY = "standin.pim.contacts";

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePIM();
        }
        return instance;
    }

    /**
     * Opens a list.
     * @param pimListType only CONTACT_LIST is served
     * @param mode the stand-in lists are always read only
     * @return the opened list
     * @throws PIMException if the list cannot be opened
     */
    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** The stand-in PIM: contacts from the file named by CONTACTS_PROPERTY. */
    private static final class FilePIM extends PIM {

        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("list type not supported: " + pimListType);
            }
            String path = System.getProperty(CONTACTS_PROPERTY);
            if (path == null || path.length() == 0) {
                throw new PIMException("no contacts file (system property " + CONTACTS_PROPERTY + ")");
            }
            List<Contact> contacts = new ArrayList<Contact>();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }
                    String[] parts = line.split(";");
                    List<String> numbers = new ArrayList<String>();
                    for (int i = 1; i < parts.length; i++) {
                        if (parts[i].trim().length() > 0) {
                            numbers.add(parts[i].trim());
                        }
                    }
                    contacts.add(new FileContact(parts[0].trim(), numbers));
                }
            } catch (IOException e) {
                throw new PIMException("cannot read contacts file " + path + ": " + e.getMessage());
            }
            return new FileContactList(contacts);
        }
    }

    /** The opened contact list. */
    private static final class FileContactList implements PIMList {

        private final List<Contact> contacts;

        private boolean closed;

        FileContactList(List<Contact> contacts) {
            this.contacts = contacts;
        }

        public synchronized Enumeration items() throws PIMException {
            if (closed) {
                throw new PIMException("list is closed");
            }
            return Collections.enumeration(new ArrayList<Contact>(contacts));
        }

        public boolean isSupportedField(int field) {
            return field == Contact.FORMATTED_NAME || field == Contact.TEL;
        }

        public synchronized void close() throws PIMException {
            if (closed) {
                throw new PIMException("list is already closed");
            }
            closed = true;
        }
    }

    /** One line of the contacts file. */
    private static final class FileContact implements Contact {

        private final String name;

        private final List<String> numbers;

        FileContact(String name, List<String> numbers) {
            this.name = name;
            this.numbers = numbers;
        }

        public int countValues(int field) {
            if (field == FORMATTED_NAME) {
                return name.length() > 0 ? 1 : 0;
            }
            if (field == TEL) {
                return numbers.size();
            }
            return 0;
        }

        public String getString(int field, int index) {
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("field " + field + " index " + index);
            }
            return field == FORMATTED_NAME ? name : numbers.get(index);
        }
    }
}
