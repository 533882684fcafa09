/*
 * Stand-in for the SpoonProxy proxy server by Sample Works Inc., which
 * cannot be had here.  It is a plain HTTP proxy for absolute-form requests
 * that reports each of its connections, as the status lines that
 * ProxyStatus reads, to every client logged in on its status port.  It
 * listens on 127.0.0.1 only, writes no files and runs until stopped.
 *
 * Usage: java stubs/SpoonProxy.java PROXY_PORT STATUS_PORT PASSWORD
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class SpoonProxy implements Runnable {

    /**
     * Status line field delimiter (ProxyStatus.StringField's default).
     */
    private static final char DELIM = 28;
    /**
     * Writers to the logged-in status clients.
     */
    private static ArrayList clients = new ArrayList();
    /**
     * Proxy port number.
     */
    private static int proxyPort;
    /**
     * Status password.
     */
    private static String password;
    /**
     * This connection's socket.
     */
    private Socket sock;
    /**
     * Proxy connection ID, or 0 for a status connection.
     */
    private int id;

    public SpoonProxy(Socket asock, int aid)
    {
        sock = asock;
        id = aid;
    }

    public static void main(String[] args) throws IOException
    {
        proxyPort = Integer.parseInt(args[0]);
        int statusPort = Integer.parseInt(args[1]);
        password = args[2];
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket proxyServer = new ServerSocket(proxyPort, 50, loopback);
        final ServerSocket statusServer =
          new ServerSocket(statusPort, 50, loopback);

        //
        // Accept status connections in a thread of their own, and proxy
        // connections here, numbering them from 1.
        //
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        new Thread(new SpoonProxy(
                          statusServer.accept(), 0)).start();
                    }
                } catch (IOException ioex) {
                    System.out.println("Error accepting status client.");
                }
            }
        }).start();
        System.out.println("SpoonProxy: proxy port " + proxyPort +
          ", status port " + statusPort + ".");
        for (int lastId = 1; ; lastId++) {
            new Thread(new SpoonProxy(proxyServer.accept(), lastId)).start();
        }
    }

    public void run()
    {
        if (0 == id) {
            login();
        } else {
            relay();
        }
    }

    /**
     * Log in a status client: LOGIN, the password, then READY or DENIED.
     */
    private void login()
    {
        try {
            PrintWriter out = new PrintWriter(sock.getOutputStream());
            out.print("LOGIN\r\n");
            out.flush();
            if (password.equals(readLine(sock.getInputStream()))) {
                synchronized (clients) {
                    out.print("READY\r\n");
                    out.flush();
                    clients.add(out);
                }
                return;
            }
            out.print("DENIED\r\n");
            out.flush();
        } catch (IOException ioex) {
        }
        try {
            sock.close();
        } catch (IOException ioex) {}
    }

    /**
     * Send a status line for this connection to every logged-in client,
     * dropping those that can no longer be written to.
     */
    private void event(String type, String... fields)
    {
        String line = type + DELIM + "id=" + id;
        for (int i = 0; i < fields.length; i++) {
            line += DELIM + fields[i];
        }
        synchronized (clients) {
            for (Iterator it = clients.iterator(); it.hasNext(); ) {
                PrintWriter out = (PrintWriter) it.next();
                out.print(line + "\r\n");
                if (out.checkError()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Pass one request from the proxy client to its origin server, and
     * the answer back.
     */
    private void relay()
    {
        Socket origin = null;
        Date now = new Date();
        event("OPEN", "proto=TCP",
          "ip=" + sock.getInetAddress().getHostAddress() + ":" +
            sock.getPort(),
          "host=" + sock.getLocalAddress().getHostAddress(),
          "port=" + proxyPort,
          "date=" + new SimpleDateFormat("yyyy-MM-dd").format(now),
          "time=" + new SimpleDateFormat("HH:mm:ss").format(now),
          "state=OPEN");
        try {
            //
            // Read the request line: METHOD http://host[:port]/path VERSION.
            //
            final InputStream cin = sock.getInputStream();
            String[] request = readLine(cin).split(" ");
            URI uri = new URI(request[1]);
            String path = uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            path = path.startsWith("/") ? path.substring(1) : path;
            event("REQUEST", "method=" + request[0],
              "scheme=" + uri.getScheme(), "name=" + uri.getHost(),
              "path=" + path);

            //
            // Connect to the origin server.
            //
            origin = new Socket(uri.getHost(),
              uri.getPort() < 0 ? 80 : uri.getPort());
            event("UPDATE", "proto=HTTP",
              "host=" + origin.getInetAddress().getHostAddress(),
              "port=" + origin.getPort(), "state=CONNECTED");

            //
            // Forward the request in origin form, with the client's
            // headers less the hop-by-hop ones, then copy the body, and
            // anything after it, in a thread of its own.
            //
            final OutputStream oout = origin.getOutputStream();
            String head = request[0] + " /" + path + " HTTP/1.0\r\n";
            String header;
            do {
                header = readLine(cin);
                String name = header.toLowerCase();
                if (!name.startsWith("connection:") &&
                  !name.startsWith("proxy-connection:")) {
                    head += header + "\r\n";
                }
            } while (header.length() > 0);
            oout.write(head.getBytes("ISO-8859-1"));
            oout.flush();
            new Thread(new Runnable() {
                public void run() {
                    copy(cin, oout);
                }
            }).start();

            //
            // Relay the answer, reporting its status code.
            //
            InputStream oin = origin.getInputStream();
            OutputStream cout = sock.getOutputStream();
            String status = readLine(oin);
            cout.write((status + "\r\n").getBytes("ISO-8859-1"));
            event("RESPONSE", "code=" + status.split(" ")[1]);
            copy(oin, cout);
        } catch (Exception ex) {
            System.out.println("Connection " + id + ": " + ex);
        } finally {
            event("CLOSE");
            try {
                sock.close();
                if (origin != null) {
                    origin.close();
                }
            } catch (IOException ioex) {}
        }
    }

    /**
     * Copy a stream to another until its end, or until either fails.
     */
    private static void copy(InputStream in, OutputStream out)
    {
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ioex) {}
    }

    /**
     * Read one line, without its CR LF; throws at the stream's end.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            line.append((char) c);
        }
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r') {
            line.setLength(len - 1);
        }
        return line.toString();
    }
}
