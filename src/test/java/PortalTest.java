/*
 * Tests the portal classes on their own, without the game: a windowless MicroEmulator device is
 * installed once for the class, and a do-nothing TestMIDlet supplies the Display. A GameEngine
 * built over an empty overlay canvas and a listener that counts closes sends requests to a
 * CommunityServer on a free loopback port. One test instead feeds a raw answer straight into the
 * sender. Pages are shown from another thread, so the tests poll the display with waitFor, and
 * platformRequest URLs are recorded in opened instead of being opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The community portal against the server stand-in on a free loopback port. */
public class PortalTest {
    /**
     * The last URL the portal asked the device to open.
     */
    static String opened;
    /**
     * The emulator, device and context found before setUpDevice, put back by restoreDevice so
     * other test classes run on their own setup.
     */
    static MicroEmulator previousEmulator;
    static Device previousDevice;
    static MIDletContext previousContext;
    static MIDlet midlet;
    static Display display;
    /**
     * The screen given to GameEngine; the portal is closed once the display shows it again.
     */
    final Canvas overlay = new Canvas() {
        protected void paint(Graphics g) {
        }
    };
    /**
     * Counts onPortalClosed calls; JUnit makes a new instance per test, so it starts at 0 in each.
     */
    int closed;
    final GameListener listener = new GameListener() {
        public void onPortalClosed() {
            closed++;
        }
    };
    CommunityServer server;

    /**
     * Its lifecycle methods do nothing; it exists so Display.getDisplay has a MIDlet.
     */
    static class TestMIDlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * A windowless MicroEmulator device, so that Canvas, Font and Display work in the test; what
     * another test class set up is put back afterwards.
     */
    @BeforeClass
    public static void setUpDevice() throws Exception {
        previousEmulator = MIDletBridge.getMicroEmulator();
        previousDevice = DeviceFactory.getDevice();
        previousContext = MIDletBridge.getMIDletContext();
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // No resources are supplied, and platformRequest records the URL and reports that
            // nothing was opened.
            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public boolean platformRequest(String url) {
                opened = url;
                return false;
            }
        };
        MIDletBridge.setMicroEmulator(new Common(context));
        DeviceFactory.setDevice(DeviceImpl.create(context, PortalTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new TestMIDlet();
        display = Display.getDisplay(midlet);
    }

    @AfterClass
    public static void restoreDevice() {
        MIDletBridge.setMicroEmulator(previousEmulator);
        // The device is put back only when one was set before; the other two values are restored
        // even when null.
        if (previousDevice != null) {
            DeviceFactory.setDevice(previousDevice);
        }
        MIDletBridge.setThreadMIDletContext(previousContext);
    }

    private void startServer() throws Exception {
        server = CommunityServer.start(0);
        // Both base URLs point at the server so every request reaches it.
        HttpRequest.baseUrl = "http://localhost:" + server.getPort() + "/";
        HttpRequest.alternateBaseUrl = HttpRequest.baseUrl;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls up to 100 times, 50 ms apart, then asserts once more so a timeout fails the test.
     */
    private static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.holds());
    }

    private static GameScreen screen() {
        return (GameScreen) display.getCurrent();
    }

    /** The texts of the page shown now, one line each (the display changes screens a moment later). */
    private static String page() {
        // One "type:text" line per table; an empty string when no page is shown, so contains
        // checks keep waiting.
        StringBuffer s = new StringBuffer();
        if (!(display.getCurrent() instanceof GameScreen) || screen().page == null) {
            return "";
        }
        Hashtable[] tables = screen().page.tables;
        for (int i = 0; i < tables.length; i++) {
            s.append(tables[i].get("type")).append(':').append(tables[i].get("text")).append('\n');
        }
        return s.toString();
    }

    @Test
    public void packetReachesServerWithTheSameFields() throws Exception {
        startServer();
        GameContext context = new GameContext(midlet, new GameScreen(null));
        context.channelId = 888888;
        context.productId = 107;
        context.clientVersion = 216;
        context.accountName = "ab中";
        context.storage.put("_uuid", "U1");
        context.storage.put("nick", "小明");
        ResponseHandler handler = new ResponseHandler(context, new GameEngine(midlet, display, overlay, listener, 0, 0, 0, 0, 107, 216, 888888, null));
        RequestSender sender = new RequestSender(context, handler);
        RequestData r = new RequestData();
        r.path = "score";
        r.version = 3;
        // setParamNames("nick") adds the stored nick to the request, so the server gets three
        // params: nick plus the two passed in.
        r.setParamNames("nick");
        sender.sendRequest(r, new Parameter[] { new Parameter("level", "1234"), new Parameter("title", "1:屠龙") });
        // Sending runs on another thread, hence the wait for the packet.
        waitFor(() -> server.received.size() == 1);
        CommunityServer.Packet p = server.received.get(0);
        assertEquals("score", p.path);
        assertEquals(888888, p.channelId);
        assertEquals(107, p.productId);
        assertEquals(216, p.clientVersion);
        assertEquals("ab中", p.accountName);
        assertEquals("U1", p.uuid);
        assertEquals(3, p.version);
        assertEquals(3, p.params.size());
        assertEquals("小明", p.params.get("nick"));
        assertEquals("1234", p.params.get("level"));
        assertEquals("1:屠龙", p.params.get("title"));
    }

    @Test
    public void answerIsParsedIntoTablesAndStoredValues() throws Exception {
        GameContext context = new GameContext(midlet, new GameScreen(null));
        ResponseHandler handler = new ResponseHandler(context, new GameEngine(midlet, display, overlay, listener, 0, 0, 0, 0, 107, 216, 888888, null));
        RequestSender sender = new RequestSender(context, handler);
        HttpRequest answer = new HttpRequest("", null, sender);
        // Blocks are separated by blank lines; each starts with its type, then key=value lines
        // split at the first '=', so "text=a=b" gives "a=b". The store block writes _uuid into
        // storage and still counts as table 0, giving three tables.
        answer.responseData = "store\r\n_uuid=u9\r\n\r\ntext\r\ntext=a=b\r\n\r\nlink\r\ntext=榜\r\npath=page\r\npage=12\r\n".getBytes("UTF-8");
        // responseData is already set and no server is started here, so send only parses the
        // answer.
        sender.send(answer);
        Hashtable[] tables = context.getScreen().page.tables;
        assertEquals(3, tables.length);
        assertEquals("u9", context.storage.get("_uuid"));
        assertEquals("text", tables[1].get("type"));
        assertEquals("a=b", tables[1].get("text"));
        assertEquals("link", tables[2].get("type"));
        assertEquals("榜", tables[2].get("text"));
        assertEquals("12", tables[2].get("page"));
    }

    @Test
    public void uploadThenCommunityPagesShowIt() throws Exception {
        startServer();
        GameEngine engine = new GameEngine(midlet, display, overlay, listener, 0, 0, 0, 0, 107, 216, 888888, null);
        // The upload of score 1234 with its title; its answer page names the achievement.
        engine.showMessage(1234, "", 0, 0, "", "", "1:屠龙");
        waitFor(() -> page().contains("上传成功"));
        assertTrue(page().contains("成就: 屠龙"));
        // -7 is the right soft key: it closes the portal and calls the listener once.
        screen().keyPressed(-7);
        waitFor(() -> display.getCurrent() == overlay);
        assertEquals(1, closed);

        // setCounter(1, 10) opens a community page; the second request carries uuid u1.
        engine.setCounter(1, 10);
        waitFor(() -> page().contains("1234分"));
        assertEquals("u1", server.received.get(1).uuid);
        // -5 is FIRE: it follows a link to page 12, and the next FIRE leads back to the score page
        // as the fourth request.
        screen().keyPressed(-5);
        waitFor(() -> page().contains("成就榜") && page().contains(": 屠龙"));
        assertEquals("12", server.received.get(2).params.get("page"));
        screen().keyPressed(-5);
        waitFor(() -> page().contains("1234分") && server.received.size() == 4);
        // DOWN then FIRE select a link that the portal hands to platformRequest under baseUrl.
        screen().keyPressed(-2);
        screen().keyPressed(-5);
        assertTrue(opened.startsWith(HttpRequest.baseUrl));
        screen().keyPressed(-7);
        waitFor(() -> display.getCurrent() == overlay);
        assertEquals(2, closed);
    }

    @Test
    public void stoppedServerShowsTheError() throws Exception {
        startServer();
        // With the server stopped the connection fails, and the page shows the error with the
        // exception's class name.
        server.stop();
        server = null;
        GameEngine engine = new GameEngine(midlet, display, overlay, listener, 0, 0, 0, 0, 107, 216, 888888, null);
        engine.setCounter(1, 12);
        waitFor(() -> page().contains("网络错误"));
        assertTrue(page().contains("ConnectException"));
        // DOWN then FIRE close the error page, once.
        screen().keyPressed(-2);
        screen().keyPressed(-5);
        waitFor(() -> display.getCurrent() == overlay);
        assertEquals(1, closed);
    }
}
