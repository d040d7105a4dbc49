/*
 * Each test writes the given application properties to a temporary JAD file and starts the program
 * in the Headless host with it. The Headless host loads the program's classes anew for each start,
 * so every test sees a first start. The first test checks the form defaults and the record store
 * that the properties set. The second test checks that the settings are applied and the request is
 * sent with no Ok from the user.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

/** The application properties that the first start reads, each test a new start in the host. */
public class ApplicationPropertiesTest {

    /**
     * The host reads the properties from this file through --propertiesjad; deleteOnExit removes
     * it when the JVM ends.
     */
    private static void start(String properties) throws Exception {
        File jad = File.createTempFile("properties", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(properties.getBytes("UTF-8"));
        out.close();
        Emulator.start("--propertiesjad", jad.getPath());
    }

    @Test
    public void defaultsComeFromThePropertiesAndDelFormZeroKeepsTheForm() throws Exception {
        // Multi 3 yields four chooser entries and OpSel 2 selects index 2; 3HandlerM1 lands in
        // profiles[2], one row behind chooser index 3.
        start("Multi: 3\nOpSel: 2\n2HandlerM0: Two\nDHandlerM1: http://127.0.0.1:9/all\n3HandlerM1: http://127.0.0.1:9/three\n"
                + "RMSHandler: OtherStore\nDelForm: 0\n");
        Form form = Emulator.screen("Network Settings");
        ChoiceGroup chooser = (ChoiceGroup) form.get(0);
        assertEquals(4, chooser.size());
        assertEquals("Two", chooser.getString(2));
        assertEquals(2, chooser.getSelectedIndex());
        assertEquals("http://127.0.0.1:9/all", ((TextField) form.get(2)).getString());
        assertEquals("http://127.0.0.1:9/three", ((String[][]) Emulator.field("profiles"))[2][1]);
        Emulator.command("Ok", form);
        // With DelForm 0 the form keeps its chooser and 13 fields after Ok, where the default
        // start empties it.
        assertEquals(14, form.size());
        RecordStore store = RecordStore.openRecordStore("OtherStore", false);
        // Sixteen leading records plus 13 per profile for three profiles, in the store that
        // RMSHandler names.
        assertEquals(16 + 3 * 13, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void handler0OtherThanOneAppliesTheSettingsAndSendsAtOnce() throws Exception {
        Emulator.Server server = new Emulator.Server();
        // DHandlerM9 2 selects the Host proxy type, so DHandlerM10 arrives as X-Online-Host and
        // the path stays as given.
        start("Handler0: 0\nHandler5: 1\nDHandlerM1: " + server.url() + "/now\nDHandlerM9: 2\nDHandlerM10: gateway.test\n");
        HttpExchange request = server.next();
        assertEquals("gateway.test", request.getRequestHeaders().getFirst("X-Online-Host"));
        assertEquals("/now", request.getRequestURI().toString());
        Emulator.screen("Request");
        assertEquals(2, Emulator.field("proxyMode"));
        assertTrue(((boolean[]) Emulator.field("flagStates"))[5]);
    }
}
