import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Drives the program in MicroEmulator's Headless host, as the host and its user do. */
final class Emulator {

    /**
     * Starts HandlerMidlet with these host arguments. Without "--appclassloader system" each start
     * loads the program's classes anew, as a new start of the program.
     */
    static void start(String... args) throws InterruptedException {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        final String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--quiet";
        all[args.length + 1] = "HandlerMidlet";
        new Thread(() -> Headless.main(all)).start();
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == previous || !running()); i++) {
            Thread.sleep(50);
        }
    }

    /** Whether the current MIDlet is the program's. */
    static boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("HandlerMidlet");
    }

    /** A static field of the running program's NetworkSettingsMidlet. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("NetworkSettingsMidlet").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Acts as the user, on the host's event thread: sets the item's value and tells the form. */
    static void set(final Item item, final Object value) throws InterruptedException {
        onEventThread(() -> {
            if (item instanceof TextField) {
                ((TextField) item).setString((String) value);
            } else {
                ((ChoiceGroup) item).setSelectedIndex(((Integer) value).intValue(), true);
            }
            item.notifyStateChanged();
        });
    }

    /** Gives the command with this label on the screen; the label is the program's literal. */
    static void command(final String label, final Displayable screen) throws InterruptedException {
        onEventThread(() -> MIDletBridge.getMIDletAccess().getDisplayAccess()
                .commandAction(new Command(label, Command.SCREEN, 1), screen));
    }

    /**
     * Runs the action where the host runs user input; from another thread, the host's repaints
     * race with its event thread.
     */
    static void onEventThread(final Runnable action) throws InterruptedException {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS) || failure[0] != null) {
            throw new AssertionError("event thread", failure[0]);
        }
    }

    /** Waits for the current screen to be the Form with this title. */
    static Form screen(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Display.getDisplay here could race the MIDlet's own first call and replace its Display
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            DisplayAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            Displayable current = access == null ? null : access.getCurrent();
            if (current instanceof Form && title.equals(current.getTitle())) {
                return (Form) current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + title);
    }

    /** A local HTTP server that keeps each request it answers with 200. */
    static final class Server {
        final HttpServer http;
        final BlockingQueue<HttpExchange> requests = new LinkedBlockingQueue<>();

        Server() throws java.io.IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requests.add(exchange);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        HttpExchange next() throws InterruptedException {
            return requests.poll(10, TimeUnit.SECONDS);
        }
    }
}
