/*
 * Tests the Proxy Status window end to end by calling ProxyStatus.main and finding its widgets in
 * the Swing component tree by label and caption text. SpoonProxy is started once per class on two
 * free loopback ports and serves the login and live-table tests. Other tests open a loopback
 * ServerSocket of their own to act as a status server and script the lines it sends. Each test
 * points user.home at a fresh temporary folder so ProxyStatus.ini is kept apart, drives clicks on
 * the event-dispatch thread, and polls the status field, table or dialogs in 100 ms steps for
 * about ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/*
 * Drives the window that ProxyStatus.main() opens, with user.home in a
 * temporary folder, against the SpoonProxy stand-in from stubs/.
 */
public class ProxyStatusTest {

    /**
     * Used both to bind and connect sockets and as the host text expected in status messages and
     * table cells.
     */
    private static final String LOOPBACK = "127.0.0.1";
    private static final String PASSWORD = "secret";
    /**
     * Static because the proxy is started once for the whole class; both values come from
     * freePort().
     */
    private static int proxyPort, statusPort;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    /**
     * Each test gets 30 seconds, and each polling helper below may use about ten of them.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * These widget fields are null until open() fills them, which is why closeWindow checks frame.
     */
    private JFrame frame;
    private JTable table;
    private JTextField hostField, portField, pwField, statusField;
    private AbstractButton connButton, kickButton;

    /**
     * Start the SpoonProxy stand-in on free loopback ports.
     */
    @BeforeClass
    public static void startProxy() throws Exception
    {
        proxyPort = freePort();
        statusPort = freePort();
        // SpoonProxy.main accepts proxy connections forever, so it runs in a daemon thread that
        // does not keep the JVM alive.
        Thread proxy = new Thread(new Runnable() {
            public void run() {
                try {
                    SpoonProxy.main(new String[] {"" + proxyPort,
                      "" + statusPort, PASSWORD});
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        });
        proxy.setDaemon(true);
        proxy.start();
        // Up to 101 connection attempts with 100 ms sleeps between them; the last failure is
        // rethrown.
        for (int i = 0; ; i++) {
            try {
                // SpoonProxy starts a login thread for this socket, and closing it at once makes
                // that login's readLine throw, so the thread closes its socket and ends quietly.
                new Socket(LOOPBACK, statusPort).close();
                return;
            } catch (IOException ioex) {
                if (i == 100) {
                    throw ioex;
                }
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void setHome()
    {
        // TemporaryFolder gives each test a new folder, so no settings file carries over between
        // tests.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void closeWindow()
    {
        // Dispose is queued on the event-dispatch thread and not awaited.
        if (frame != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        }
    }

    @Test
    public void startShowsSavedHostAndPort() throws Exception
    {
        // The settings are written before open() so that the program finds them when it starts.
        Properties saved = new Properties();
        saved.setProperty("Host", "proxy.example");
        saved.setProperty("Port", "8181");
        OutputStream file = new FileOutputStream(iniFile());
        saved.store(file, null);
        file.close();
        open();
        assertEquals("proxy.example", hostField.getText());
        assertEquals("8181", portField.getText());
        assertFalse(kickButton.isEnabled());
    }

    @Test
    public void connectChecksItsInputs() throws Exception
    {
        // Each row is host, port, password and the expected dialog text; a non-numeric port and
        // 70000 both give the range message.
        String[][] cases = {
            {"", "8080", "pw", "You must enter a proxy server host name " +
              "or IP address."},
            {LOOPBACK, "abc", "pw",
              "The status port must be between 1 and 65535."},
            {LOOPBACK, "70000", "pw",
              "The status port must be between 1 and 65535."},
            {LOOPBACK, "8080", "", "You must enter the status password."}
        };
        // One window serves every case; after each dialog is closed, settle() lets the button's
        // action finish before Connect is checked.
        open();
        for (int i = 0; i < cases.length; i++) {
            connect(cases[i][0], cases[i][1], cases[i][2]);
            assertEquals(cases[i][3], closeMessage());
            settle();
            assertTrue(connButton.isEnabled());
        }
        // None of the rejected inputs may write the settings file.
        assertFalse(iniFile().exists());
    }

    @Test
    public void validConnectSavesSettingsAndReportsNoServer()
        throws Exception
    {
        // A port that was just released, so most likely nothing listens on it and the connection
        // fails.
        String port = "" + freePort();
        open();
        connect(LOOPBACK, port, "pw");
        waitForStatus("Error connecting to 127.0.0.1.");
        assertTrue(connButton.isEnabled());
        Properties saved = new Properties();
        FileInputStream file = new FileInputStream(iniFile());
        saved.load(file);
        file.close();
        assertEquals(LOOPBACK, saved.getProperty("Host"));
        assertEquals(port, saved.getProperty("Port"));
    }

    @Test
    public void wrongPasswordIsAnError() throws Exception
    {
        open();
        // SpoonProxy answers a wrong password with DENIED instead of READY.
        connect(LOOPBACK, "" + statusPort, "wrong");
        waitForStatus("Error communicating with 127.0.0.1.");
        assertTrue(connButton.isEnabled());

        //
        // A server that doesn't ask for LOGIN is an error too, and the
        // program closes its socket.
        //
        Socket sock = connectTo("HELLO\r\n");
        // A read of -1 within five seconds shows the program closed its end; a timeout would throw
        // and fail the test.
        sock.setSoTimeout(5000);
        assertEquals(-1, sock.getInputStream().read());
        waitForStatus("Error communicating with 127.0.0.1.");
        assertTrue(connButton.isEnabled());
    }

    @Test
    public void lineWithBadIdIsSkipped() throws Exception
    {
        open();
        connectTo("LOGIN\r\nREADY\r\nOPEN\u001cid=x\r\n" +
          "OPEN\u001cid=7\u001cproto=HTTP\u001cip=127.0.0.1:5\r\n");
        waitForRows(1, "HTTP");
    }

    @Test
    public void tableFollowsProxyConnection() throws Exception
    {
        //
        // Log in, and learn from the program's own output when it is
        // ready to read status lines.
        //
        final CountDownLatch ready = new CountDownLatch(1);
        PrintStream out = System.out;
        // Only println(String) is overridden, which is enough to see the program's ready message;
        // the original stream is restored in finally.
        System.setOut(new PrintStream(out, true) {
            public void println(String line) {
                super.println(line);
                if ("Ready to read status lines.".equals(line)) {
                    ready.countDown();
                }
            }
        });
        try {
            open();
            connect(LOOPBACK, "" + statusPort, PASSWORD);
            waitForStatus("Receiving status updates...");
            assertTrue(ready.await(10, TimeUnit.SECONDS));
        } finally {
            System.setOut(out);
        }

        //
        // Send a request through the proxy to an origin that holds it,
        // then let the origin answer and close.
        //
        ServerSocket origin =
          new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
        // An absolute-form request makes SpoonProxy report OPEN, then REQUEST, then UPDATE with
        // proto=HTTP once it reaches the origin.
        Socket client = new Socket(LOOPBACK, proxyPort);
        client.getOutputStream().write(("GET http://127.0.0.1:" +
          origin.getLocalPort() + "/held HTTP/1.1\r\n\r\n").getBytes());
        // accept() can return before SpoonProxy sends UPDATE, so waitForRows polls until column 2
        // reads HTTP.
        Socket held = origin.accept();
        waitForRows(1, "HTTP");
        assertEquals(LOOPBACK, table.getValueAt(0, 0));
        assertEquals(LOOPBACK, table.getValueAt(0, 1));
        // Column 3 joins the request's method and path.
        assertEquals("GET /held", table.getValueAt(0, 3));
        // Once the origin answers and closes, SpoonProxy's copy ends and it sends CLOSE, which
        // should remove the row.
        held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
        held.close();
        waitForRows(0, null);
        client.close();
        origin.close();
    }

    /**
     * Open the window as a user starts the program, and find its parts.
     */
    private void open() throws Exception
    {
        // A window disposed by an earlier test is no longer displayable, so it is skipped; if
        // several match, the last one wins.
        ProxyStatus.main(new String[0]);
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isDisplayable() &&
              "Proxy Status".equals(frames[i].getTitle())) {
                frame = (JFrame) frames[i];
            }
        }
        Container pane = frame.getContentPane();
        // The input fields are reached through their labels' getLabelFor, and the status field
        // through its initial text.
        table = (JTable) find(pane, JTable.class, null);
        hostField = labelled(pane, "Proxy Server:");
        portField = labelled(pane, "Status Port:");
        pwField = labelled(pane, "Password:");
        statusField = (JTextField) find(pane, JTextField.class,
          "Not connected.");
        connButton = (AbstractButton) find(pane, AbstractButton.class,
          "Connect");
        kickButton = (AbstractButton) find(pane, AbstractButton.class,
          "Kick");
    }

    /**
     * Fill in the fields and press Connect, as the user would.
     */
    private void connect(String host, String port, String pw)
    {
        hostField.setText(host);
        portField.setText(port);
        pwField.setText(pw);
        // invokeLater rather than invokeAndWait, because the click may open a modal dialog that
        // blocks the event thread until closeMessage closes it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                connButton.doClick();
            }
        });
    }

    /**
     * Connect to a status port of the test's own that sends lines.
     */
    private Socket connectTo(String lines) throws Exception
    {
        // Port 0 lets the system pick a free port. The listener is closed after its one accept,
        // and the socket is returned so the caller can keep it open or read from it.
        ServerSocket server =
          new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
        connect(LOOPBACK, "" + server.getLocalPort(), PASSWORD);
        Socket sock = server.accept();
        server.close();
        sock.getOutputStream().write(lines.getBytes());
        return sock;
    }

    /**
     * Wait for a message dialog, close it, and return its message.
     */
    private String closeMessage() throws Exception
    {
        // Up to 100 polls, 100 ms apart, for the first showing JDialog; setting the option pane's
        // value on the event thread closes the dialog.
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++) {
                if (windows[w] instanceof JDialog && windows[w].isShowing()) {
                    final JOptionPane pane = (JOptionPane) find(
                      (JDialog) windows[w], JOptionPane.class, null);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            pane.setValue(JOptionPane.OK_OPTION);
                        }
                    });
                    return (String) pane.getMessage();
                }
            }
            Thread.sleep(100);
        }
        fail("No message was shown.");
        // Not reached, because fail throws.
        return null;
    }

    /**
     * Wait for the status line to show text.
     */
    private void waitForStatus(String text) throws Exception
    {
        // Polls off the event thread, then settles and asserts again so that a failure reports the
        // actual text.
        for (int i = 0; i < 100 && !text.equals(statusField.getText()); i++) {
            Thread.sleep(100);
        }
        settle();
        assertEquals(text, statusField.getText());
    }

    /**
     * Wait for the table to hold rows rows, the first one with protocol
     * proto.
     */
    private void waitForRows(int rows, String proto) throws Exception
    {
        // Keeps waiting while the row count is wrong, or while the first row's column 2 is not
        // proto; proto is read only when rows is above 0, so it may be null for 0.
        for (int i = 0; i < 100 && (table.getRowCount() != rows ||
          (rows > 0 && !proto.equals(table.getValueAt(0, 2)))); i++) {
            Thread.sleep(100);
        }
        settle();
        assertEquals(rows, table.getRowCount());
        if (rows > 0) {
            assertEquals(proto, table.getValueAt(0, 2));
        }
    }

    /**
     * Let the event-dispatch thread finish the work queued so far.
     */
    private static void settle() throws Exception
    {
        // invokeAndWait returns only after every event queued before this empty task has run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {}
        });
    }

    private JTextField labelled(Container pane, String label)
    {
        // Throws if no label has that text or if its getLabelFor is not a text field.
        return (JTextField) ((JLabel) find(pane, JLabel.class, label))
          .getLabelFor();
    }

    /**
     * Find a component of a type, with a text when text isn't null.
     */
    private static Component find(Container parent, Class type, String text)
    {
        // Depth-first and in component order, returning the first match. Only labels, buttons and
        // text fields have a text to compare, so other types match only when text is null.
        Component[] kids = parent.getComponents();
        for (int i = 0; i < kids.length; i++) {
            Component kid = kids[i];
            String kidText = kid instanceof JLabel ? ((JLabel) kid).getText()
              : kid instanceof AbstractButton ?
                ((AbstractButton) kid).getText()
              : kid instanceof JTextField ? ((JTextField) kid).getText()
              : null;
            if (type.isInstance(kid) &&
              (text == null || text.equals(kidText))) {
                return kid;
            }
            if (kid instanceof Container) {
                Component found = find((Container) kid, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private File iniFile()
    {
        // The same path ProxyStatus uses under user.home, which setHome points at the temporary
        // folder.
        return new File(home.getRoot(), "ProxyStatus.ini");
    }

    private static int freePort() throws IOException
    {
        // The port is released again, so it is free but not held when the caller uses it.
        ServerSocket socket =
          new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
