/*
 * Starts the program once with the system class loader, so the static fields of
 * NetworkSettingsMidlet used here are the running program's own. Before each test, the selected
 * profile copy in settings[16..28] is cleared and proxyMode is set to 0. The tests then call
 * applyUrlRules, applyProxyHost and addProxyHeaders in the same order as the program does. Each
 * request goes to a local server that answers 200 and records the headers that arrived.
 * addProxyHeaders sends the host that the most recent applyProxyHost call saw, not the host of the
 * URL being opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;

/**
 * The public calls made before each request, on the program started once in the host with the
 * system class loader, so that its settings are those read here.
 */
public class UrlRulesTest {

    /**
     * Indexes into settings, each 16 plus the field's position in the form, for example FRONT is
     * 16+3.
     */
    private static final int FRONT = 19, MIDDLE = 20, BACK = 21, FILTER = 22, ADD_PORT = 23, REMOVE_PORT = 24,
            PROXY_SERVER = 26, USER = 27, PASSWORD = 28;
    private static Emulator.Server server;

    @BeforeClass
    public static void startProgram() throws Exception {
        server = new Emulator.Server();
        Emulator.start("--appclassloader", "system");
        Emulator.screen("Network Settings");
    }

    @Before
    public void clearProfile() {
        // Clears all 13 fields of the selected profile copy, so that no rule from an earlier test
        // applies.
        for (int i = 16; i < 29; i++) {
            NetworkSettingsMidlet.settings[i] = "";
        }
        NetworkSettingsMidlet.proxyMode = 0;
    }

    /** Requests the URL with the proxy headers, as the program does, and gives what arrived. */
    private static Headers send(String url) throws Exception {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        NetworkSettingsMidlet.addProxyHeaders(connection);
        connection.getResponseCode();
        connection.close();
        // Waits up to ten seconds for the request to arrive; if none arrives, next gives null and
        // this line throws.
        return server.next().getRequestHeaders();
    }

    private static String rules(String filter, String url) {
        NetworkSettingsMidlet.settings[FILTER] = filter;
        return NetworkSettingsMidlet.applyUrlRules(url);
    }

    @Test
    public void applyUrlRulesRewritesTheUrlAndSendsToTheHttpProxy() throws Exception {
        NetworkSettingsMidlet.settings[FILTER] = "*(old\\new)";
        NetworkSettingsMidlet.settings[ADD_PORT] = "8080";
        NetworkSettingsMidlet.settings[MIDDLE] = "/mid";
        NetworkSettingsMidlet.settings[BACK] = "?back";
        NetworkSettingsMidlet.settings[PROXY_SERVER] = server.url().substring(7);
        NetworkSettingsMidlet.proxyMode = 1;
        // The * filter turns old into new, and proxyMode 1 moves the host to the proxy server. The
        // middle query goes before the path and the back query at the end. Port 8080 is added to
        // the original host, which travels as X-Online-Host.
        String url = NetworkSettingsMidlet.applyUrlRules("http://Origin.test/old");
        assertEquals(server.url() + "/mid/new?back", url);
        assertEquals("Origin.test:8080", send(url).getFirst("X-Online-Host"));
    }

    @Test
    public void applyProxyHostSwapsOrKeepsTheHostByProxyMode() throws Exception {
        String proxy = server.url().substring(7);
        NetworkSettingsMidlet.settings[PROXY_SERVER] = proxy;
        assertEquals("http://origin.test:81/p", NetworkSettingsMidlet.applyProxyHost("http://origin.test:81/p"));
        // Mode 0 keeps the URL and adds no X-Online-Host.
        assertNull(send(server.url()).getFirst("X-Online-Host"));
        NetworkSettingsMidlet.proxyMode = 1;
        // Mode 1 puts the proxy in place of origin.test:81 and sends that original host and port
        // as X-Online-Host.
        assertEquals(server.url() + "/p", NetworkSettingsMidlet.applyProxyHost("http://origin.test:81/p"));
        assertEquals("origin.test:81", send(server.url()).getFirst("X-Online-Host"));
        NetworkSettingsMidlet.proxyMode = 2;
        // Mode 2 keeps the URL and sends the proxy server itself as X-Online-Host.
        assertEquals("http://origin.test/p", NetworkSettingsMidlet.applyProxyHost("http://origin.test/p"));
        assertEquals(proxy, send(server.url()).getFirst("X-Online-Host"));
    }

    @Test
    public void addProxyHeadersSendsTheHostAndBasicAuthorizationOfTheUtf8Bytes() throws Exception {
        NetworkSettingsMidlet.settings[PROXY_SERVER] = "gateway.test";
        NetworkSettingsMidlet.settings[USER] = "user";
        NetworkSettingsMidlet.settings[PASSWORD] = "p\u00e4ssword";
        NetworkSettingsMidlet.proxyMode = 2;
        // The call must come before send, because addProxyHeaders uses the state that
        // applyProxyHost left.
        NetworkSettingsMidlet.applyProxyHost(server.url());
        Headers request = send(server.url());
        assertEquals("gateway.test", request.getFirst("X-Online-Host"));
        // The password holds a non-ASCII letter, and the whole expected header is compared as one
        // string.
        assertEquals("Basic dXNlcjpww6Rzc3dvcmQ=", request.getFirst("Proxy-Authorization"));
    }

    @Test
    public void filterRulesReplaceWordsForMatchingHosts() {
        // An empty filter leaves the URL as it is.
        assertEquals("http://a.test/x", rules("", "http://a.test/x"));
        // Words match without regard to case and across the path separator, so old one matches
        // /OLD/one.
        assertEquals("http://a.test/new/two", rules("*(old one\\new two)", "http://a.test/OLD/one"));
        // A host group that does not match is skipped, and the next group that matches applies.
        assertEquals("http://a.test/new", rules("b.test(old\\x)a.test(old\\new)", "http://a.test/old"));
        assertEquals("http://a.test/old", rules("b.test(old\\new)", "http://a.test/old"));
        // A trailing = means the host and port must match exactly, so a longer host such as
        // b.a.test is not changed.
        assertEquals("http://a.test:81/new", rules("a.test:81=(old\\new)", "http://a.test:81/old"));
        assertEquals("http://b.a.test:81/old", rules("a.test:81=(old\\new)", "http://b.a.test:81/old"));
        // An empty replacement removes the word.
        assertEquals("http://a.test/", rules("*(old\\)", "http://a.test/old"));
    }

    @Test
    public void portsAreRemovedAndAdded() {
        NetworkSettingsMidlet.settings[REMOVE_PORT] = "1";
        // Only the authority's port is removed; the :1 in the path stays.
        assertEquals("http://a.test/p:1", NetworkSettingsMidlet.applyUrlRules("http://a.test:8080/p:1"));
        assertEquals("http://a.test", NetworkSettingsMidlet.applyUrlRules("http://a.test:8080"));
        NetworkSettingsMidlet.settings[ADD_PORT] = "81";
        // When removing and adding are both set, the added port takes the removed port's place.
        assertEquals("http://a.test:81/p", NetworkSettingsMidlet.applyUrlRules("http://a.test:8080/p"));
        NetworkSettingsMidlet.settings[REMOVE_PORT] = "0";
        assertEquals("http://a.test:81", NetworkSettingsMidlet.applyUrlRules("http://a.test"));
        // A colon in the query is not taken as a port, so 81 is still added after the host.
        assertEquals("http://a.test:81/p?t=1:2", NetworkSettingsMidlet.applyUrlRules("http://a.test/p?t=1:2"));
        // A URL that already has a port keeps it when removal is off.
        assertEquals("http://a.test:9/p", NetworkSettingsMidlet.applyUrlRules("http://a.test:9/p"));
    }

    @Test
    public void queriesGoAroundHostAndPath() {
        NetworkSettingsMidlet.settings[FRONT] = "front.";
        NetworkSettingsMidlet.settings[MIDDLE] = "/middle";
        NetworkSettingsMidlet.settings[BACK] = "&back";
        assertEquals("http://front.a.test/middle/p?q&back", NetworkSettingsMidlet.applyUrlRules("http://a.test/p?q"));
        // With no path, the middle query and then the back query follow the host.
        assertEquals("http://front.a.test/middle&back", NetworkSettingsMidlet.applyUrlRules("http://a.test"));
    }
}
