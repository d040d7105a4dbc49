import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The program's MIDlet: shows the Network Settings form and, once the settings are done, requests
 * the selected profile's HTTP Server with the proxy headers and shows the answer.
 */
public class HandlerMidlet extends MIDlet implements HandlerUIIFace, CommandListener, Runnable {

    private boolean started = false;

    protected void startApp() {
        // NetworkSettingsMidlet may be created only once
        if (!started) {
            started = true;
            new NetworkSettingsMidlet(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        NetworkSettingsMidlet.closeStore();
    }

    public void settingsDone() {
        // no network I/O on the event thread
        new Thread(this).start();
    }

    public void run() {
        Form result = new Form("Request");
        String url = NetworkSettingsMidlet.applyUrlRules(NetworkSettingsMidlet.settings[17]);
        result.append(url + "\n");
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            NetworkSettingsMidlet.addProxyHeaders(connection);
            result.append(connection.getResponseCode() + " " + connection.getResponseMessage());
            connection.close();
        } catch (Exception e) {
            result.append(e.toString());
        }
        result.addCommand(new Command("Exit", Command.EXIT, 1));
        result.setCommandListener(this);
        Display.getDisplay(this).setCurrent(result);
    }

    public void commandAction(Command cmd, Displayable di) {
        notifyDestroyed();
    }
}
