/*
 * Each test starts the program with an empty store and drives the Network Settings form as a user
 * would. It selects profiles, edits fields and gives the Save Config, Ok, Manual Check Config and
 * Exit commands. It then checks the form, the static fields, the Handler150save records or the
 * request that reached a local server. Form item f+1 shows profile field f, which is
 * settings[16+f] and the record 17+13*(chooser index-1)+f. For example, HTTP Server under chooser
 * index 2 is record 17+13+1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

/** The form's jobs: each test is a new start of the program in the host, with an empty store. */
public class NetworkSettingsFormTest {

    /**
     * Expected labels of items 1 to 13 in order; for an item with an empty label, the entry is its
     * ChoiceGroup's first string.
     */
    private static final String[] FIELDS = {"Config Name:", "HTTP Server:", "Socket Server:", "FrontQuery:",
            "MiddleQuery:", "BackQuery:", "Filter:", "Add Port to non-Port URL:", "Remove Port", "Proxy Type:",
            "Proxy Server:", "UserName:", "Password:"};

    private static Form start(String... args) throws Exception {
        Emulator.start(args);
        return Emulator.screen("Network Settings");
    }

    private static String text(Form form, int item) {
        return ((TextField) form.get(item)).getString();
    }

    /**
     * Reads one record of the default store as UTF-8; a record with null data counts as "".
     */
    private static String record(int number) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Handler150save", false);
        try {
            byte[] data = store.getRecord(number);
            return data == null ? "" : new String(data, "UTF-8");
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void startShowsTheChooserAndTheSelectedProfilesFields() throws Exception {
        Form form = start();
        ChoiceGroup chooser = (ChoiceGroup) form.get(0);
        assertEquals("Settings:", chooser.getLabel());
        assertEquals(6, chooser.size());
        assertEquals("Default", chooser.getString(0));
        // A fresh start selects chooser index 1, the first profile after Default.
        assertEquals(1, chooser.getSelectedIndex());
        String[] labels = new String[form.size() - 1];
        for (int i = 1; i < form.size(); i++) {
            String label = form.get(i).getLabel();
            // Items without a label are ChoiceGroups, named here by their first choice.
            labels[i - 1] = label.equals("") ? ((ChoiceGroup) form.get(i)).getString(0) : label;
        }
        assertArrayEquals(FIELDS, labels);
        ChoiceGroup proxyType = (ChoiceGroup) form.get(10);
        assertEquals("Host", proxyType.getString(2));
    }

    @Test
    public void choosingAProfileShowsItsValuesAndDefaultIsReadOnly() throws Exception {
        Form form = start();
        Emulator.set(form.get(2), "http://one.test/");
        // Switching to Default shows the defaultProfile values with UNEDITABLE set; switching back
        // shows the profile's edit again.
        Emulator.set(form.get(0), 0);
        assertEquals(((String[]) Emulator.field("defaultProfile"))[1], text(form, 2));
        assertTrue((((TextField) form.get(2)).getConstraints() & TextField.UNEDITABLE) != 0);
        Emulator.set(form.get(9), 0);
        Emulator.set(form.get(0), 1);
        assertEquals("http://one.test/", text(form, 2));
        assertFalse((((TextField) form.get(2)).getConstraints() & TextField.UNEDITABLE) != 0);
    }

    @Test
    public void editsLandInTheSelectedProfile() throws Exception {
        Form form = start();
        Emulator.set(form.get(0), 2);
        Emulator.set(form.get(1), "Two");
        Emulator.set(form.get(9), 0);
        Emulator.set(form.get(10), 1);
        String[][] profiles = (String[][]) Emulator.field("profiles");
        String[] settings = (String[]) Emulator.field("settings");
        // Chooser index 2 maps to profiles[1], and items 1, 9 and 10 map to fields 0, 8 and 9; the
        // choices end up stored as "1".
        assertEquals("Two 1 1", profiles[1][0] + " " + profiles[1][8] + " " + profiles[1][9]);
        // settings[16..28] mirror the selected profile as it is edited.
        assertEquals("Two 1 1", settings[16] + " " + settings[24] + " " + settings[25]);
        // The row for chooser index 1 stays untouched.
        assertEquals("", profiles[0][0]);
    }

    @Test
    public void saveWritesTheRecordsAndANewStartShowsThem() throws Exception {
        // the host's file store, left by an earlier run
        new File(System.getProperty("user.home"), ".microemulator/suite-null/Handler150save.rs").delete();
        // The file store persists between the two starts, so the second start reads what Save
        // Config wrote.
        Form form = start("--rms", "file");
        Emulator.set(form.get(0), 2);
        Emulator.set(form.get(2), "http://two.test/");
        Emulator.command("Save Config", form);
        // Record 16 holds the selected chooser index.
        assertEquals("2", record(16));
        assertEquals("http://two.test/", record(17 + 13 + 1));
        Emulator.command("Exit", form);

        form = start("--rms", "file");
        assertEquals(2, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals("http://two.test/", text(form, 2));
    }

    @Test
    public void okSavesAppliesAndSendsTheRequestWithTheProxyHeaders() throws Exception {
        Emulator.Server server = new Emulator.Server();
        Form form = start();
        Emulator.set(form.get(2), server.url() + "/ok");
        Emulator.set(form.get(10), 2);
        Emulator.set(form.get(11), "gateway.test");
        Emulator.set(form.get(12), "user");
        Emulator.set(form.get(13), "secret");
        // Ok saves, applies the Host proxy type as proxyMode 2 and sends the request with the
        // headers; the settings form then has no items left.
        Emulator.command("Ok", form);
        HttpExchange request = server.next();
        assertEquals("gateway.test", request.getRequestHeaders().getFirst("X-Online-Host"));
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getRequestHeaders().getFirst("Proxy-Authorization"));
        assertEquals("/ok", request.getRequestURI().toString());
        Form result = Emulator.screen("Request");
        // Item 0 of the Request form is the URL line, and item 1 is the response code and message
        // or the error.
        assertTrue(((StringItem) result.get(1)).getText().startsWith("200"));
        assertEquals(2, Emulator.field("proxyMode"));
        assertEquals("gateway.test", record(17 + 10));
        assertEquals(0, form.size());
    }

    @Test
    public void anEmptyHttpServerEndsInItsErrorOnScreen() throws Exception {
        Form form = start();
        // With an empty HTTP Server, the call to Connector.open throws, and run shows e.toString()
        // instead of a response.
        Emulator.command("Ok", form);
        Form result = Emulator.screen("Request");
        assertTrue(((StringItem) result.get(1)).getText().indexOf("Exception") != -1);
    }

    @Test
    public void manualCheckReappliesTheChoiceGroupsForTheNextSave() throws Exception {
        Form form = start();
        Emulator.command("Save Config", form);
        // The selection changes without notifyStateChanged, so they do not reach the profile until
        // Manual Check Config reads the ChoiceGroups again.
        Emulator.onEventThread(() -> {
            ((ChoiceGroup) form.get(9)).setSelectedIndex(0, true);
            ((ChoiceGroup) form.get(10)).setSelectedIndex(1, true);
        });
        Emulator.command("Manual Check Config", form);
        Emulator.command("Save Config", form);
        // Records 25 and 26 are fields 8 and 9 of chooser index 1.
        assertEquals("1", record(17 + 8));
        assertEquals("1", record(17 + 9));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Form form = start();
        Emulator.command("Exit", form);
        // Exit ends the MIDlet, so the host has no program MIDlet running.
        assertFalse(Emulator.running());
    }
}
