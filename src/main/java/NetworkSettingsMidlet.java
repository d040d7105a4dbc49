/*
 * Keeps the handler and network settings: sixteen common values (the last is the selected profile
 * number) and profileCount profiles of thirteen values each, loaded from a record store or, when
 * it is empty, from application properties. When the first setting is "1", it builds a form with
 * one item for each setting from index 15 on. Item changes update the static settings array and
 * the profile table, and queue record numbers in a dirty list that Ok or Save Config writes back.
 * Other code calls applyUrlRules or applyProxyHost to rewrite a URL and addProxyHeaders to add
 * proxy headers; both read static state that loadSettings fills. The constructor must run first,
 * since it sizes these arrays and shifts the static indexes.
 */
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as both the command listener and the item-state listener of the settings form. Nearly all
 * state is static, so the URL helpers work without an instance.
 */
public final class NetworkSettingsMidlet implements CommandListener , ItemStateListener {

    private static MIDlet midlet;
    /** labels of all settings, indexed like settings and fieldTypes **/
    private String[] fieldLabels = {"Show Network Settings", "._jar Download", "._jar rename to .jar", "jar1 Upload",
            "MultiClipboard", "RReferer", "Latest Path", "Download Block", "Night Mode", "User-Agent", "ScreenShot",
            "ScreenShot path", "Use Pinger", "Ping Url", "Ping Delay:", "Settings:", "Config Name:", "HTTP Server:",
            "Socket Server:", "FrontQuery:", "MiddleQuery:", "BackQuery:", "Filter:", "Add Port to non-Port URL:",
            "Remove Port", "Proxy Type:", "Proxy Server:", "UserName:", "Password:"};
    /**
     * Indexes 0 to 15 hold common values, and index 15 holds the selected profile number as text.
     * Indexes 16 to 28 hold a copy of the selected profile, renewed whenever the profile changes
     * or loadSettings runs.
     */
    public static String[] settings;
    /**
     * Host sent in the X-Online-Host header; when it is empty, addProxyHeaders adds nothing.
     */
    private static String onlineHost = "";
    private static Form settingsForm;
    private static Command[] commands = new Command[4];
    /**
     * Form items for settings 15 to 28 in order, so item i shows settings[i + 15]; null unless the
     * form is built.
     */
    private static Item[] items;
    private static RecordStore recordStore;
    private static String recordStoreName = "Handler150save";
    /**
     * 0 picks the read-only defaultProfile; n from 1 to profileCount picks profiles[n - 1].
     */
    public static int selectedProfile = 1;
    /**
     * Index into proxyTypes, read from settings[25]: 0 is no proxy, 1 is HTTP with host rewriting,
     * 2 is the host header only.
     */
    public static int proxyMode = 0;
    private static boolean saving = false;
    /**
     * Record numbers waiting to be written, kept as decimal strings so indexOf can find duplicates
     * through equals.
     */
    private static Vector dirtyRecords = new Vector();
    private static final String EXIT_LABEL = "Exit";
    private static final String OK_LABEL = "Ok";
    private static final String BACK_LABEL = "Back";
    // 0 = on/off switch, 1 = selection list, 2 = text field
    public static String fieldTypes = "00000022012202212222222201222";
    private static final String SAVE_LABEL = "Save Config";
    private static final String CUSTOM_CHECK_LABEL = "Manual Check Config";
    public static int totalFields = fieldTypes.length(); // number of settings
    public static int profileFieldCount = 13; // number of entries that are profile dependent
    public static int handlerSlots = totalFields - profileFieldCount; // common entries, the last one is the selected profile
    private static int firstFieldIndex = 15; // first setting shown on the form
    private static int recordBase = firstFieldIndex + 1; // record number of the first form item
    /**
     * After the shift it is 26, the Proxy Server field; 25 before it is Proxy Type, and 27 and 28
     * hold the user name and password.
     */
    static int onlineHostIndex = 10; // proxy server, shifted by handlerSlots in the constructor
    /**
     * After the shift it is 19; the URL code reads 19 to 24 as front, middle and back query,
     * filter, port to add, and the Remove Port switch.
     */
    private static int urlRuleIndex = 3; // front query, shifted by handlerSlots in the constructor
    /**
     * One entry per '0' in fieldTypes, in field order (nine with the current string); an entry is
     * true when its setting is "1".
     */
    public static boolean[] flagStates;
    static String[] proxyTypes = new String[]{"No Proxy", "HTTP", "Host"};
    // the values below are used when the built-in default profile is selected
    static String[] defaultProfile = {"Default", "http://server4.operamini.com:80/", "socket://server4.operamini.com:1080", "", "", "", "", "", "0", "0", "", "", ""};
    static int profileCount = 5;
    private static int fieldsPerProfile = totalFields - handlerSlots;
    /**
     * profileCount rows of 13 values; row n - 1 is profile n, and column 0 is its name as shown in
     * the profile chooser.
     */
    static String[][] profiles;
    /**
     * True when the record store held at least one record at start-up.
     */
    private boolean loadedFromStore;
    private static int itemCount;
    /**
     * Equals handlerSlots - firstFieldIndex, which is 1: item 0 is the profile chooser and items
     * from 1 on are profile fields.
     */
    private int profileItemIndex;

    /**
     * Adds the record number only once, so repeated edits to one field queue a single write.
     */
    private static void markDirty(int fieldNumber) {
        if (dirtyRecords.indexOf(fieldNumber + "") == -1) {
            dirtyRecords.addElement(fieldNumber + "");
        }
    }

    private static String withHost(String source, String host) {

        String protocolPart = "";
        int protocolEnd = 0;

        protocolEnd = source.indexOf("://") + 3;

        // indexOf returned -1, and -1 + 3 is 2, so there is no protocol prefix.
        if (protocolEnd == 2) {
            protocolEnd = 0;
        } else {
            protocolPart = source.substring(0, protocolEnd);
        }

        int hostEndPos = source.indexOf("/", protocolEnd);

        if (hostEndPos == -1) {
            hostEndPos = source.length();
        }

        return protocolPart + host + source.substring(hostEndPos,
                source.length());
    }

    private static int countChar(char charToCount, String source) {
        int count = 0;
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == charToCount) {
                count++;
            }
        }
        return count;
    }

    public final void commandAction(Command cmd, Displayable di) {
        String label = cmd.getLabel();
        if (label == OK_LABEL) {
            // Writes pending records before the MIDlet is told the settings are done; saveSettings
            // also refreshes flagStates and proxyMode through loadSettings.
            saveSettings();
            ((HandlerUIIFace)midlet).settingsDone();
            // free the form unless DelForm is "0"
            final String neverDelete = "0";
            String delForm = midlet.getAppProperty("DelForm");
            // Without the property the form is freed as well; only the exact value "0" keeps it.
            if (delForm == null || (delForm != null && !delForm.equals(neverDelete))) {
                settingsForm.deleteAll();
                for (int i = 0; i < itemCount; i++) {
                    items[i] = null;
                }
                settingsForm = null;
            }
        } else if (label == SAVE_LABEL) {
            saveSettings(); // form is already being displayed
        } else if (label == CUSTOM_CHECK_LABEL) {
            // re-applies every choice group after the first one; get() throws past the last item
            boolean checking = true;
            // Each re-applied group stores its value in settings and queues its record, so the
            // next save writes it even when it is unchanged.
            int x = 0;
            do {
                try {
                    x += 1;
                    Item vItem = settingsForm.get(x);
                    if (vItem instanceof ChoiceGroup) {
                        itemStateChanged(vItem);
                    }
                } catch (Exception e) {
                    checking = false;
                }
            } while (checking);
        } else if (label == BACK_LABEL) {
            // A null displayable asks the device to move the application to the background.
            Display.getDisplay(midlet).setCurrent(null);
        } else if (label == EXIT_LABEL) {
            midlet.notifyDestroyed();

        }

    }

    /**
     * Closes the shared store and ignores any failure, including a store that was never opened.
     */
    public static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Encodes the first max bytes of source as Base64 ASCII bytes, with four output bytes per
     * three input bytes and '=' padding in the last group. For max = 5, a full group is followed
     * by a two-byte group ending in one '='. The & masks drop the sign bits a negative byte gets
     * when promoted to int.
     */
    private static byte[] base64Encode(byte[] source, int max) {
        char dec[] = null;
        // base64 alphabet
        char[] base64Alphabet = new char[64];
        int arrayHelper2 = 0;
        for (int j = 0; j <= 25; j++) { // A-Z
            base64Alphabet[j] = (char) (j + 65);
        }
        for (int j = 26; j <= 51; j++) { // a-z
            base64Alphabet[j] = (char) (arrayHelper2 + 97);
            arrayHelper2 += 1;
        }
        arrayHelper2 = 0;
        for (int j = 52; j <= 61; j++) { // 0-9
            base64Alphabet[j] = (char) (arrayHelper2 + 48);
            arrayHelper2 += 1;
        }
        // + and /, indices 62, 63
        base64Alphabet[62] = (char) 43;
        base64Alphabet[63] = (char) 47;

        // output size is in multiples of four (# chars)
        dec = base64Alphabet;
        // (max + 2) / 3 rounds up to whole groups and << 2 multiplies by four, so max = 5 gives 8
        // bytes.
        byte[] output = new byte[(max + 2) / 3 << 2];
        int index = 0;
        for (int i1 = 0; i1 < output.length; i1 += 4) {
            // each group of three bytes becomes four characters
            byte numVal = source[index];
            output[i1] = (byte) dec[numVal >>> 2 & 0x3f];
            // More than two bytes left means a full group; otherwise the tail holds two bytes or
            // one.
            if ((max - index) > 2) {
                byte second = source[index + 1];
                byte third = source[index + 2];
                output[i1 + 1] = (byte) dec[(numVal << 4 & 0x30) + (second >>> 4 & 0xf)];
                output[i1 + 2] = (byte) dec[(second << 2 & 0x3c) + (third >>> 6 & 3)];
                output[i1 + 3] = (byte) dec[third & 0x3f];
            } else {
                if (max - index > 1) {
                    byte second = source[index + 1];
                    output[i1 + 1] = (byte) dec[(numVal << 4 & 0x30) + (second >>> 4 & 0xf)];
                    output[i1 + 2] = (byte) dec[(second << 2 & 0x3c)];
                    output[i1 + 3] = (byte) 61; // '=' padding

                } else {
                    output[i1 + 1] = (byte) dec[numVal << 4 & 0x30];
                    output[i1 + 2] = (byte) 61;
                    output[i1 + 3] = (byte) 61;
                }

            }
            index += 3;
        }
        return output;
    }

    private static String hostOf(String fullOnlineAddress) {
        int index = 0;
        if ((index = fullOnlineAddress.indexOf("://") + 3) == 2) {
            index = 0;
        }
        int hostEnd = fullOnlineAddress.indexOf("/", index);
        if (hostEnd == -1) { // meaning it is the host without a path
            hostEnd = fullOnlineAddress.length();
        }
        return fullOnlineAddress.substring(index, hostEnd);
    }

    /**
     * Order matters: Multi sets profileCount before profiles is allocated, and the indexes are
     * shifted before anything reads them. Records are loaded next, with application properties as
     * the fallback, and only then is the form built or the settings applied.
     */
    public NetworkSettingsMidlet(MIDlet myParent) {
        midlet = myParent;

        String appParam;
        if ((appParam = midlet.getAppProperty("Multi")) != null) {
            profileCount = Integer.parseInt(appParam);
        }

        // Turns profile-relative positions into settings indexes: 3 + 16 = 19 and 10 + 16 = 26.
        urlRuleIndex += handlerSlots;
        onlineHostIndex += handlerSlots;
        String fieldStr = fieldTypes.substring(firstFieldIndex);
        profileItemIndex = handlerSlots - firstFieldIndex;
        fieldsPerProfile = totalFields - handlerSlots;
        flagStates = new boolean[countChar('0', fieldTypes)];
        settings = new String[totalFields];
        itemCount = fieldStr.length();
        profiles = new String[profileCount][profileFieldCount];
        saving = false;

        String storeName;
        if ((storeName = midlet.getAppProperty("RMSHandler")) != null) {
            recordStoreName = storeName;
        }
        openStore();
        // loadRecords returns false when the store holds no records or reports a store error.
        loadedFromStore = loadRecords();

        if (!loadedFromStore) {
            loadDefaults();
        }
        String handlerValue = settings[0];
        // A value of "1", whether stored or set by loadDefaults, shows the form; any other value
        // applies the settings directly.
        if (handlerValue.equals("1")) {
            settingsForm = new Form("Network Settings");
            commands[0] = new Command(OK_LABEL, Command.OK, 1);
            commands[1] = new Command(SAVE_LABEL, Command.ITEM, 2);
            commands[2] = new Command(CUSTOM_CHECK_LABEL, Command.ITEM, 2);
            commands[3] = new Command(EXIT_LABEL, Command.EXIT, 3);
            // add commands to form
            for (int i = 0; i < commands.length; i++) {
                settingsForm.addCommand(commands[i]);
            }
            items = new Item[itemCount];
            for (int i = 0; i < itemCount; i++) {
                int fieldIndex = i + firstFieldIndex;
                char format = fieldTypes.charAt(fieldIndex);
                String label = fieldLabels[fieldIndex];
                switch (format) {
                    case '0':
                        // itemStateChanged tells a switch from a list by this empty title, so
                        // popup lists need a non-empty label; the single element carries the
                        // label.
                        items[i] = new ChoiceGroup("", Choice.MULTIPLE);
                        ((ChoiceGroup) items[i]).append(label, null);
                        break;
                    case '1':
                        items[i] = new ChoiceGroup(label, Choice.POPUP);
                        break;
                    case '2':
                        items[i] = new TextField(label, "", 300, TextField.ANY);
                        break;
                }
                settingsForm.append(items[i]);
            }
            // Gives the chooser profileCount + 1 entries, "Default" at index 0 and then each
            // profile's name, so the chooser index equals selectedProfile.
            for (int i1 = 0; i1 < profileCount + 1; i1++) {
                ((ChoiceGroup) items[profileItemIndex - 1]).append((i1 == 0) ? defaultProfile[0] : profiles[i1 - 1][0], null);
            }
            // Item 26 - 16 + 1 - 1 = 10 shows setting 25, the proxy type list.
            for (int i = 0; i < proxyTypes.length; i++) {
                ((ChoiceGroup) items[onlineHostIndex - handlerSlots + profileItemIndex - 1]).append(proxyTypes[i], null);
            }
            settingsForm.setCommandListener(this);
            settingsForm.setItemStateListener(this);
            int loadedProfile;
            try {
                // If settings[15] is not a number, selectedProfile is used instead, or 0 when it
                // exceeds profileCount.
                loadedProfile = Integer.parseInt(settings[handlerSlots - 1]);
            } catch (Exception x) {
                loadedProfile = (selectedProfile > profileCount) ? 0 : selectedProfile;
            }
            ((ChoiceGroup) items[profileItemIndex - 1]).setSelectedIndex(loadedProfile, true);
            // Applying the chooser copies that profile into settings 16 to 28 and refreshes the
            // form; the record it queues is dropped below.
            itemStateChanged(items[profileItemIndex - 1]);
        } else {
            // Without a form, flags and proxy state are applied at once; on the form path this
            // waits until Ok or Save Config calls loadSettings.
            loadSettings();
        }

        // Drops records queued while the form was filled, since these only mirror stored values.
        dirtyRecords.removeAllElements();
        // nothing stored yet: every record has to be written
        if (!loadedFromStore) {
            // Queues record numbers 1 to 80 with five profiles; on an empty store, writeRecord(1)
            // already finds its record missing, and writeAllRecords appends every record in one
            // pass.
            for (int i = 1; i < (recordBase + (fieldsPerProfile * profileCount)); i++) {
                dirtyRecords.addElement(i + "");
            }
        }
        
        String showChooser;
        if ((showChooser = settings[0]).equals("1")) {
            // Loads every setting from 15 on into its item before the form is shown.
            refreshForm();
            Display.getDisplay(midlet).setCurrent(settingsForm);
        } else {
            ((HandlerUIIFace)midlet).settingsDone();
        }
    }

    public static String applyProxyHost(String url) {
        String result = url;
        if (settings[onlineHostIndex].length() > 0 && proxyMode == 1) {
            // remember the real host and send the request to the proxy server
            onlineHost = hostOf(result);
            result = withHost(result, settings[onlineHostIndex]);
        } else {
            onlineHost = (proxyMode > 0) ? settings[onlineHostIndex] : "";
        }
        return result;
    }

    /**
     * Finds the item's position by reference and turns its state into text: "1" or "0" for a
     * switch, the selected index for a list, the text otherwise. It stores that text in
     * settings[position + 15], mirrors it into the profile table and queues the matching record.
     */
    public final void itemStateChanged(Item item) {
        // get index of item from items
        String res = "";
        
        int index = 0;
        while (index < itemCount && item != items[index]) {
            index++;
        }
        if (item instanceof ChoiceGroup) {
            ChoiceGroup cg = (ChoiceGroup) item;
            if (cg.getLabel().equals("")) {
                // on/off switch
                res = (cg.isSelected(0) ? "1" : "0");
            } else {
                res = cg.getSelectedIndex() + "";
            }
        } else if (item instanceof TextField) {
            res = ((TextField) item).getString();
        }
        settings[index + firstFieldIndex] = res;
        
        // Position 0, the profile chooser, is the only item before profileItemIndex.
        if (index < profileItemIndex) {
            if (index == profileItemIndex - 1) {
                // profile selection changed: load the selected profile into the settings
                int profileIndex = Integer.parseInt(res);
                int fIndex;
                for (int i = handlerSlots; i < totalFields; i++) {
                    fIndex = i - handlerSlots;
                    settings[i] = (profileIndex == 0) ? defaultProfile[fIndex]
                            : profiles[profileIndex - 1][fIndex];
                }
                selectedProfile = profileIndex;
                refreshForm();
            }
        } else if (selectedProfile == 0) {
            return; // the built-in default profile is read-only
        } else {
            // is profile dependent setting
            profiles[selectedProfile - 1][index - profileItemIndex] = res;
        }
        if (index >= profileItemIndex) {
            // Profile fields use record 16 + position + (profile - 1) * 13, so position 1 in
            // profile 2 is record 30. The chooser at position 0 is record 16, which holds
            // settings[15].
            markDirty(recordBase + index + ((selectedProfile - 1) * profileFieldCount));
        } else {
            markDirty(recordBase + index);
        }
    }

    /**
     * Opens or creates the store named by recordStoreName; on a store error it returns false and
     * leaves recordStore as it was.
     */
    public static boolean openStore() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
    }


    /**
     * Rewrites a URL in a fixed order: filter rules from setting 22, port removal when setting 24
     * is "1", port insertion from setting 23, proxy host handling, then the front, middle and back
     * query strings. A null URL is returned as it is.
     */
    public static String applyUrlRules(String url) {
        String result = url;
        if (url != null) {
            String rewritten = result;
            String urlRule;
            String urlRuleTrimmed;
            if ((urlRule = settings[urlRuleIndex + 3]).trim().equals("")) {
                // no filter rules
            } else {
                // rules look like "host(search words\replacement words)"; "*" matches every host,
                // a trailing '=' asks for an exact host match
                String rule;
                // Rules are lower-cased, so replacement words come out in lower case, while
                // replaceIgnoreCase matches search words in any case.
                urlRule = urlRule.toLowerCase();
                urlRuleTrimmed = urlRule;
                int openPos;
                int sepPos;
                int closePos;
                int finalPos;
                String hostref = hostOf(rewritten);

                do {
                    if ((openPos = urlRuleTrimmed.indexOf("(")) == -1) {
                        openPos = 0;
                    }
                    rule = urlRuleTrimmed.substring(0, openPos);
                    boolean valid = true;
                    if (!rule.equals("*")) {

                        // A pattern ending in '=' must equal the URL's host, port included, once
                        // the '=' is dropped; any other pattern only has to occur inside the host.
                        if (rule.charAt(rule.length() - 1) == '=') {
                            if (!hostref.equals(rule.substring(0, rule.length() - 1))) {
                                valid = false;
                            }
                        } else if (hostref.indexOf(rule) == -1) {
                            valid = false;
                        }

                    }
                    if (valid) {
                        // Search words run from '(' to the backslash, and replacement words from
                        // the backslash to ')' or the end of the rules.
                        sepPos = urlRuleTrimmed.indexOf("\\");

                        String key = urlRuleTrimmed.substring(openPos + 1, sepPos).trim();
                        if ((closePos = urlRuleTrimmed.indexOf(")")) == -1) {
                            closePos = urlRuleTrimmed.length();
                        }
                        String val = urlRuleTrimmed.substring(sepPos + 1, closePos);
                        Vector searchHit = new Vector();
                        Vector replace = new Vector();

                        // split the search and replacement words; each found word is marked with a leading space
                        do {
                            int searchp = key.indexOf(" ");
                            int valp = val.indexOf(" ");

                            if (searchp == -1) { // last search word
                                // Reuses valid to end the word loop after the last search word.
                                valid = false;
                                searchp = key.length();
                            }
                            if (valp == -1) {
                                valp = val.length();
                            }

                            if (searchp != 0) {
                                String tried = key.substring(0, searchp);
                                searchHit.addElement(tried);
                                key = key.substring(searchp).trim();
                                rewritten = replaceIgnoreCase(rewritten, tried, " " + tried);
                            }
                            if (valp != 0) {
                                replace.addElement(val.substring(0, valp));
                                val = val.substring(valp).trim();
                            } else {
                                replace.addElement("");
                            }
                        } while (valid);

                        // Each marked occurrence, leading space included, becomes the replacement
                        // at the same position.
                        for (int f = 0; f < searchHit.size(); f += 1) {
                            rewritten = replaceIgnoreCase(rewritten, " " + searchHit.elementAt(f), "" + replace.elementAt(f));
                        }
                    }
                    // Cuts the handled rule off after its ')'; the loop goes on while another ')'
                    // remains, so rules are written one after another.
                    finalPos = urlRuleTrimmed.indexOf(")");

                    urlRuleTrimmed = urlRuleTrimmed.substring((finalPos == -1) ? urlRuleTrimmed.length() : finalPos + 1);
                } while (urlRuleTrimmed.indexOf(")") != -1); // more rules follow
            }
            if (settings[urlRuleIndex + 5].equals("1")) {
                // strip the port from the host
                String withoutPort = rewritten;
                int offsetA = 0;
                if ((offsetA = rewritten.indexOf("://") + 3) == 2) {
                    offsetA = 0;
                }
                int portStart = rewritten.indexOf(":", offsetA);
                int hostEnd = rewritten.indexOf("/", offsetA);
                if (portStart < hostEnd && portStart != -1) {
                    withoutPort = rewritten.substring(0, portStart) + rewritten.substring(hostEnd, rewritten.length());
                } else if (hostEnd == -1 && portStart != -1) {
                    withoutPort = rewritten.substring(0, portStart);
                }
                rewritten = withoutPort;
            }

            if (settings[urlRuleIndex + 4].length() > 0) { // add this port to URLs without one
                String port = settings[urlRuleIndex + 4];
                String withPort = rewritten;
                int offset = 0;
                if ((offset = rewritten.indexOf("://") + 3) == 2) {
                    offset = 0;
                }
                int portPosition = rewritten.indexOf(":", offset);

                int slashPosition = rewritten.indexOf("/", offset);

                if (portPosition == -1 || (slashPosition != -1 && portPosition > slashPosition)) { // a ':' in the path is no port
                    if (slashPosition != -1) {
                        withPort = rewritten.substring(0, slashPosition) + ":" + port + rewritten.substring(slashPosition, rewritten.length());
                    } else {
                        withPort += ":" + port;
                    }
                }
                rewritten = withPort;
            }

            // Same proxy handling as applyProxyHost, run after the port rules so the remembered
            // host keeps any port they set.
            if (settings[onlineHostIndex].length() > 0 && (proxyMode == 1)) {
                // remember the real host and send the request to the proxy server
                onlineHost = hostOf(rewritten);
                rewritten = withHost(rewritten, settings[onlineHostIndex]);

            } else {

                onlineHost = (proxyMode > 0) ? settings[onlineHostIndex] : "";

            }

            int separator = rewritten.indexOf("://") + 3;
            if (rewritten.length() > separator) {
                int pathStart = rewritten.indexOf("/", separator + 1);
                if (pathStart == -1) {
                    pathStart = rewritten.length();
                }
                rewritten = rewritten.substring(0, separator) + // protocol
                        settings[urlRuleIndex] + // front query
                        rewritten.substring(separator, pathStart) + // host
                        settings[urlRuleIndex + 1] + // middle query
                        rewritten.substring(pathStart) + // path
                        settings[urlRuleIndex + 2]; // back query
            }
            result = rewritten;
        }
        return result;
    }

    /**
     * Records 1 to 16 fill settings[0..15], and record 17 + 13 * p + c fills profiles[p][c]. A
     * record that cannot be placed is printed and skipped, and the result is true whenever the
     * store has any record.
     */
    private static boolean loadRecords() {
        try {
            int recN = 0;
            byte[] data = null;
            int iProfile = 0;
            int numRec = recordStore.getNumRecords();
            int recLen = totalFields - handlerSlots;
            for (int i = 1; i <= numRec; i++) {
                data = recordStore.getRecord(i);
                try {

                    String dataStr = (data != null) ? new String(data) : "";
                    if (i <= handlerSlots) { // common entry
                        settings[(i - 1)] = dataStr;
                    } else { // profile entry
                        recN = i - handlerSlots - 1;
                        iProfile = recN / recLen;
                        int index = recN % recLen;
                        profiles[iProfile][index] = dataStr;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            if (numRec > 0) {
                return true;
            } else {
                return false;
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the selected profile, or defaultProfile when the number is 0 or less, into settings
     * 16 to 28. It then rebuilds flagStates from every '0' field and reads proxyMode from setting
     * 25. Any exception, such as a non-numeric profile number, sets proxyMode to 0 and skips the
     * remaining steps; onlineHost then takes the proxy server setting.
     */
    public static void loadSettings() {
        try {
            selectedProfile = Integer.parseInt(settings[handlerSlots - 1]);
            int iFlag = 0;
            for (int i = 0; i < totalFields; i++) {
                if (i > (handlerSlots - 1)) {
                    settings[i] = (selectedProfile <= 0) ? defaultProfile[i - handlerSlots]
                            : profiles[selectedProfile - 1][i - handlerSlots];
                }

                if (fieldTypes.charAt(i) == '0') {
                    flagStates[iFlag++] = settings[i].equals("1");
                }
            }

            proxyMode = Integer.parseInt(settings[onlineHostIndex - 1]);
        } catch (Exception ex) {
            proxyMode = 0;
        }
        onlineHost = settings[onlineHostIndex];
    }

    /**
     * Reads defaults from application properties: OpSel gives the profile number, HandlerN gives
     * settings[N] for N from 0 to 14, and "<n>HandlerM<j>" gives column j of profile n. A missing
     * profile value falls back to "DHandlerMj" and then to "". For example, profile 2 column 1
     * comes from "2HandlerM1".
     */
    private static void loadDefaults() {
        String prop;
        // defaults come from the application properties
        if ((prop = midlet.getAppProperty("OpSel")) != null) {
            selectedProfile = Integer.parseInt(prop);
        }
        settings[handlerSlots - 1] = selectedProfile + "";

        for (int j = 0; j < handlerSlots - 1; j++) {
            prop = midlet.getAppProperty("Handler" + j);

            settings[j] = (prop == null) ? (j == 0) ? "1" : "" // show Network Settings by default
                    : prop;
        }
        for (int i = 0; i < profileCount; i++) {
            for (int j = 0; j < fieldsPerProfile; j++) {
                prop = midlet.getAppProperty((i + 1) + "HandlerM" + j);
                if (prop == null) { // fall back to the value shared by all profiles
                    prop = midlet.getAppProperty("DHandlerM" + j);
                }
                profiles[i][j] = (prop == null) ? "" : prop;
            }
        }
    }

    /**
     * Pushes settings 15 to 28 into their items. Lists select the stored index (0 when the value
     * is not a number), switches are checked when the value is "1", and text fields get the text.
     * Profile text fields are uneditable while the default profile is shown and otherwise get
     * constraint 0, TextField.ANY.
     */
    private static void refreshForm() {

        int textConstraints = 0;
        if (selectedProfile == 0) { // the built-in default profile is read-only
            textConstraints = TextField.UNEDITABLE;
        }
        for (int i = firstFieldIndex; i < totalFields; i++) {
            char format = fieldTypes.charAt(i);
            if (format == '0' || format == '1') {
                ChoiceGroup mChoice;
                mChoice = (ChoiceGroup) items[(i - firstFieldIndex)];
                int choice = 0;
                try {
                    choice = Integer.parseInt(settings[i]);
                } catch (Exception esc) {
                }
                // A switch has only element 0, so the index is fixed and the flag carries the
                // state; a list selects the parsed index.
                mChoice.setSelectedIndex((format == '0') ? 0 : choice, (format == '1') ? true : (choice == 1));
            } else {
                TextField textField;
                textField = (TextField) items[(i - firstFieldIndex)];
                textField.setString(settings[i]);
                if (i >= handlerSlots) { // profile dependent field
                    textField.setConstraints(textConstraints);
                }
            }
        }
    }

    // replaces every occurrence of sp, ignoring case; searching goes on after each inserted replacement
    private static String replaceIgnoreCase(String fp, String sp, String rp) {
        // Starting at -rp.length() makes the first search begin at 0, and each later search begins
        // just past the inserted rp, so rp itself is never searched. Replacing "a" with "ba" in
        // "Aa" gives "baba".
        int opos = -rp.length();
        int spos;
        do {
            spos = fp.toLowerCase().indexOf(sp.toLowerCase(), opos + rp.length());
            if (spos != -1) {
                opos = spos;
                String F = fp.substring(0, opos);
                fp = F + rp
                        + fp.substring(opos + sp.length());
            }
        } while (spos != -1);

        return fp;

    }

    /**
     * Does nothing while onlineHost is empty. Otherwise it sends onlineHost as X-Online-Host and,
     * when user or password is set and proxyMode is not 0, adds a Basic Proxy-Authorization header
     * made from user, ':' and password.
     */
    public static void addProxyHeaders(HttpConnection connection) throws java.io.IOException {
        if (!onlineHost.equals("")) {

            connection.setRequestProperty("X-Online-Host", onlineHost);
            String pa = settings[onlineHostIndex + 1]; // proxy user
            pa += ":" + settings[onlineHostIndex + 2]; // proxy password
            String proxyAuthentication = "";

            // pa is at least ":", so a length above 1 means the user name or password is
            // non-empty.
            if (pa.length() > 1) {
                String PROXY_AUTHENTICATION = "Basic ";
                byte[] paBytes = pa.getBytes();
                proxyAuthentication = PROXY_AUTHENTICATION + new String(base64Encode(paBytes, paBytes.length));
            }
            String proxyData = proxyAuthentication;
            if (!proxyData.equals("") && proxyMode != 0) {

                connection.setRequestProperty("Proxy-Authorization", proxyData);
            }
        }
    }

    /**
     * Writes each queued record, then reloads the applied state through loadSettings and empties
     * the queue. A false from writeRecord ends the loop; that also happens when a missing record
     * has already made writeRecord append every record.
     */
    private static void saveSettings() {
        // write the changed records, stopping at the first failure
        int recordNumber;
        for (int i = 0; i < dirtyRecords.size();
                i++) {
            recordNumber = Integer.parseInt((String) dirtyRecords.elementAt(i));
            if (writeRecord(recordNumber) == false) {
                break;
            }
        }
        loadSettings();
        dirtyRecords.removeAllElements();

        // reopen the record store
        closeStore();
        openStore();
    }

    /**
     * Overwrites the records that exist, then appends the missing ones until there are 16 + 13 *
     * profileCount. After the first loop, i is numRec + 1, so i - 1 is the zero-based slot of the
     * first missing record: with 20 records, appending starts at slot 20, which is profiles[0][4]
     * stored as record 21.
     */
    private static boolean writeAllRecords() {
        try {
            byte[] data = new byte[1];
            data[0] = 0;
            String entry = null;
            int max = profileCount * (totalFields - handlerSlots);
            int min = 1;
            int numRec = recordStore.getNumRecords();
            int i = 1;
            for (; i <= numRec; i++) {
                if (writeRecord(i) == false) {
                    break;
                }
            }
            // add the records that are still missing
            for (i = i - 1; i < max + handlerSlots; i++) {
                if (i < handlerSlots) {
                    entry = settings[i];
                } else {
                    int recN = i - handlerSlots;
                    min = totalFields - handlerSlots;
                    int g = recN / min;
                    int index = recN % min;
                    entry = profiles[g][index];
                }
                // A null value is stored as an empty record.
                data = (entry == null) ? "".getBytes() : entry.getBytes();
                recordStore.addRecord(data, 0, data.length);
            }
            return true;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Maps a record number to its value as loadRecords does: 1 to 16 are settings[0..15], and
     * later numbers are profiles[(n - 17) / 13][(n - 17) % 13], so record 30 is profiles[1][0]. A
     * number past the last record makes it append all records and return false, which tells
     * saveSettings to stop.
     */
    public static boolean writeRecord(final int recordNumber) {
        try {
            if (recordNumber > recordStore.getNumRecords()) { // record missing: add all missing records
                writeAllRecords();
                return false;
            }
            byte[] data_bytes;
            if (recordNumber <= handlerSlots) { // save common field
                data_bytes = (settings[recordNumber - 1]).getBytes();
            } else {
                int recN = recordNumber - handlerSlots - 1;
                int iProfile = recN / fieldsPerProfile;
                int index = recN % fieldsPerProfile;
                String entry = profiles[iProfile][index];
                entry = (entry == null) ? "" : entry;
                data_bytes = entry.getBytes();
            }
            
            recordStore.setRecord(recordNumber, data_bytes, 0, data_bytes.length);
            return true;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
