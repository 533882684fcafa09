import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * Swing front end for a proxy status port. The frame collects host, port and password, and a
 * background thread started from the Connect button logs in and mirrors connection events into the
 * table.
 */
public class ProxyStatus extends JFrame
  implements ActionListener, Runnable {

    /**
     * Connect button.
     */
    private JButton connButton;
    /**
     * Kick button.
     */
    private JButton kickButton;
    /**
     * Password field.
     */
    private JPasswordField pwField;
    /**
     * Table of connections.
     */
    private JTable table;
    /**
     * Host name field.
     */
    private JTextField hostField;
    /**
     * Port field.
     */
    private JTextField portField;
    /**
     * Status field.
     */
    private JTextField statusField;
    /**
     * Connection table data model.
     */
    private MyTableModel myModel;
    /**
     * List of properties.
     */
    private Properties properties = null;
    /**
     * Connection status connection processing thread, if any.
     */
    private Thread receiveThread;
    /**
     * Main application frame.
     */
    private static JFrame frame;

    /**
     * Create the basic application.
     */
    public ProxyStatus()
    {
        super("Proxy Status");

        //
        // Create and add to the top of the frame a scrolling table with
        // columns headed "Source IP, Destination IP, Protocol, URL".
        //
        myModel = new MyTableModel(this);
        table = new JTable(myModel);
        table.setPreferredScrollableViewportSize(new Dimension(500, 140));
        table.removeEditor();
        JScrollPane scrollPane = new JScrollPane(table);
        getContentPane().add(scrollPane, BorderLayout.NORTH);

        //
        // Next create and add the various components at the bottom of the
        // frame.
        //
        Component cmpt = createComponents();
        // This must come before getProperties() below, which writes the saved values into the
        // hostField and portField created here.
        getContentPane().add(cmpt, BorderLayout.SOUTH);

        //
        // Read any saved properties.
        //
        getProperties();
    }

    /**
     * Read the previous properties from the user's home directory.
     */
    private void getProperties()
    {
        FileInputStream file = null;
        String homeDir, sep, fname, host, port;
        properties = new Properties();
        try {
            homeDir = System.getProperty("user.home");
            sep = System.getProperty("file.separator");
            fname = homeDir + sep + "ProxyStatus.ini";
            file = new FileInputStream(fname);
            // A missing or unreadable file leaves properties empty, so both fields start as empty
            // strings. Read errors are dropped.
            properties.load(file);
        } catch (FileNotFoundException fnfex) {
            file = null;
        } catch (IOException ioex) {
        } finally {
            try {
                if (file != null)
                    file.close();
            } catch (IOException ex) {}
            file = null;
        }
        host = properties.getProperty("Host", "");
        port = properties.getProperty("Port", "");
        hostField.setText(host);
        portField.setText(port);
    }

    /**
     * Saves the current host and port to ProxyStatus.ini in the user's home directory, the same
     * file getProperties() reads. The password is never written. Write failures are ignored, so a
     * connection still starts when the file can't be saved.
     */
    public void setProperties()
    {
        FileOutputStream file = null;
        String host = hostField.getText();
        String port = portField.getText();
        String homeDir, sep, fname;
        properties.setProperty("Host", host);
        properties.setProperty("Port", port);
        try {
            homeDir = System.getProperty("user.home");
            sep = System.getProperty("file.separator");
            fname = homeDir + sep + "ProxyStatus.ini";
            // This replaces any previous file. store() writes every property held, including any
            // other keys loaded earlier.
            file = new FileOutputStream(fname);
            properties.store(file, "For use with SpoonProxy by Sample " +
                "Works Inc.");
        } catch (IOException ioex) {
        } finally {
            try {
                if (file != null)
                    file.close();
            } catch (IOException ioex) {}
            file = null;
        }
    }

    /*
     * Connection records.  These are stored in the table data model.
     */
    public class ConnRecord {
        public int id;
        public String src, dst, proto, url;

        public ConnRecord(
          int aid, String asrc, String adst, String aproto, String aurl) {
            id = aid;
            src = asrc;
            dst = adst;
            proto = aproto;
            url = aurl;
        }
    }

    /*
     * Table data model.  This is essentially an array list of "connection
     * records".  The update methods access the "record" with the same
     * "ID" - rather than using array indexes.
     */
    public static class MyTableModel extends AbstractTableModel {
        /**
         * Holds ConnRecord objects in arrival order. Rows are found by record id, not by position.
         * With duplicate ids only the first match is ever updated or deleted, and an unknown id
         * changes nothing.
         */
        private ArrayList rowData;
        private String[] columnNames;
        /**
         * Kept because ConnRecord is an inner class of ProxyStatus and needs an enclosing instance
         * to be created.
         */
        private final ProxyStatus owner;

        public MyTableModel(ProxyStatus pstatus) {
            owner = pstatus;
            rowData = new ArrayList();
            columnNames = new String[] {
                "Source IP",
                "Destination IP",
                "Protocol",
                "URL"
            };
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public int getRowCount() {
            return rowData.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public Object getValueAt(int row, int col) {
            ConnRecord rec = (ConnRecord) rowData.get(row);
            switch(col) {
                case 0:
                    return rec.src;
                case 1:
                    return rec.dst;
                case 2:
                    return rec.proto;
                case 3:
                // Any column index past 2 reads the URL.
                default:
                    return rec.url;
            }
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public void setValueAt(Object oval, int row, int col) {
            ConnRecord rec = (ConnRecord) rowData.get(row);
            switch(col) {
                case 0:
                    rec.src = (String) oval;
                    break;
                case 1:
                    rec.dst = (String) oval;
                    break;
                case 2:
                    rec.proto = (String) oval;
                    break;
                case 3:
                default:
                    rec.url = (String) oval;
                    break;
            }
            fireTableCellUpdated(row, col);
        }

        /**
         * The model methods are synchronized. run() calls them only through invokeAndWait, so they
         * execute on the event dispatch thread.
         */
        public synchronized void addRec(
          int id, String src, String dst, String proto, String url) {
            int max = rowData.size();
            rowData.add(owner.new ConnRecord(id, src, dst, proto, url));
            // The new row's index equals the size before the add; adding to 3 rows inserts row 3.
            fireTableRowsInserted(max, max);
        }

        public synchronized void deleteRec(int id) {
            int max = rowData.size();
            for (int i = 0; i < max; i++) {
                if (((ConnRecord) rowData.get(i)).id == id) {
                    // This stops after the first match because the removal shifts later rows down
                    // and leaves max one too large.
                    rowData.remove(i);
                    fireTableRowsDeleted(i, i);
                    break;
                }
            }
        }

        public synchronized void updateProto(
          int id, String proto, String dst) {
            int max = rowData.size();
            for (int i = 0; i < max; i++) {
                ConnRecord rec = (ConnRecord) rowData.get(i);
                if (rec.id == id) {
                    rec.proto = proto;
                    rec.dst = dst;
                    fireTableRowsUpdated(i, i);
                    break;
                }
            }
        }

        public synchronized void updateUrl(int id, String url) {
            int max = rowData.size();
            for (int i = 0; i < max; i++) {
                ConnRecord rec = (ConnRecord) rowData.get(i);
                if (rec.id == id) {
                    rec.url = url;
                    fireTableRowsUpdated(i, i);
                    break;
                }
            }
        }
    }

    /**
     * A simple utility that can return successive delimited fields of a
     * given string.
     */
    public class StringField {
        private String str;
        private char delim;
        private int pos;

        public StringField(String astr) {
            str = astr;
            // With no delimiter given, fields are split on character code 28, which is the form
            // run() uses for the status lines.
            delim = 28;
            pos = 0;
        }

        public StringField(String astr, char adlm) {
            str = astr;
            delim = adlm;
            pos = 0;
        }

        /**
         * Returns fields from left to right, then null once the end is passed. Empty fields
         * between delimiters come back as "", but a trailing delimiter yields no final empty
         * field: "a::b:" split on ':' gives "a", "", "b", then null. A null string always gives
         * null.
         */
        public String nextField() {
            if (null == str) {
                return null;
            }
            String val = null;
            int epos, slen = str.length();
            if (pos < slen) {
                if ((epos = str.indexOf(delim, pos)) < 0) {
                    epos = slen;
                }
                val = str.substring(pos, epos);
                // This skips past the delimiter. When no delimiter remained, pos moves past the
                // end, so the next call returns null.
                pos = epos + 1;
            }
            return val;
        }
    }

    /**
     * Enable connection.
     */
    public void enableConnect()
    {
        connButton.setEnabled(true);
        hostField.setEnabled(true);
        // Kick is disabled whenever connecting is allowed.
        kickButton.setEnabled(false);
        portField.setEnabled(true);
        pwField.setEnabled(true);
        connButton.requestFocus();
    }

    /**
     * Disable connection.
     */
    public void disableConnect()
    {
        // Called before validation so the inputs can't be changed or submitted twice while a
        // connection is checked or started.
        connButton.setEnabled(false);
        hostField.setEnabled(false);
        portField.setEnabled(false);
        pwField.setEnabled(false);
    }

    /**
     * Start a new thread to open the proxy connection.
     */
    public synchronized boolean start()
    {
        statusField.setText("Starting thread...");
        // The new thread executes run() of this frame.
        receiveThread = new Thread(this);
        receiveThread.start();
        if (null == receiveThread) {
            statusField.setText("Error starting thread.");
            return false;
        }
        return true;
    }

    /**
     * Stop connection processing.
     */
    public synchronized void stop()
    {
        statusField.setText("Stopping thread...");
        receiveThread = null;
        connButton.setEnabled(true);
        notify();
    }

    /**
     * Create components in the lower portion of the frame.
     */
    public Component createComponents()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel inputs;
        GridBagLayout gbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        //
        // Kick button.
        //
        inputs = new JPanel();
        inputs.setLayout(gbag);
        inputs.setBorder(BorderFactory.createRaisedBevelBorder());
        kickButton = new JButton("Kick");
        kickButton.setMnemonic(KeyEvent.VK_K);
        kickButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        kickButton.addActionListener(this);
        kickButton.setEnabled(false);
        // The Kick button goes into the vertical box panel, not the grid, so the grid constraints
        // don't apply to it.
        panel.add(kickButton);
        panel.add(Box.createRigidArea(new Dimension(0, 10)));

        //
        // Proxy server's host name/IP address.
        //
        JLabel label = new JLabel("Proxy Server:", SwingConstants.RIGHT);
        // One GridBagConstraints object is reused for every cell, so each component keeps the
        // previous values unless they are overwritten here. The first label relies on the default
        // gridx, which places it in column 0.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 2, 2, 2);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbag.setConstraints(label, gbc);
        inputs.add(label);
        hostField = new JTextField(32);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbag.setConstraints(hostField, gbc);
        inputs.add(hostField);
        label.setLabelFor(hostField);

        //
        // Status server's port number.
        //
        label = new JLabel("Status Port:", SwingConstants.RIGHT);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbag.setConstraints(label, gbc);
        inputs.add(label);
        portField = new JTextField(5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbag.setConstraints(portField, gbc);
        inputs.add(portField);
        label.setLabelFor(portField);

        //
        // Password.
        //
        label = new JLabel("Password:", SwingConstants.RIGHT);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbag.setConstraints(label, gbc);
        inputs.add(label);
        pwField = new JPasswordField(16);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbag.setConstraints(pwField, gbc);
        inputs.add(pwField);
        label.setLabelFor(pwField);

        //
        // Connect button.
        //
        connButton = new JButton("Connect");
        connButton.setMnemonic(KeyEvent.VK_C);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 4;
        // Spanning both columns centres the button under the label and field pairs.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(5, 2, 10, 2);
        gbc.weightx = 2.0;
        gbag.setConstraints(connButton, gbc);
        connButton.addActionListener(this);
        inputs.add(connButton);
        panel.add(inputs);

        //
        // Status display.
        //
        statusField = new JTextField("Not connected.");
        statusField.setEditable(false);
        panel.add(statusField);
        return panel;
    }

    /**
     * Handle the connect and kick buttons.
     */
    public void actionPerformed(ActionEvent evnt)
    {
        //
        // Process kick button; anything else is the connect button.
        //
        if (evnt.getSource() == kickButton) {
            JOptionPane.showMessageDialog(
              frame, "No kicking!");
        } else {

            //
            // Get the connection's parameters.
            //
            String host = hostField.getText();
            char[] pass = pwField.getPassword();
            boolean started = false;

            //
            // Disable connection widget until processing finishes.
            //
            disableConnect();

            //
            // A port that isn't a number is treated as invalid.
            //
            int port;
            try {
                port = Integer.parseInt(portField.getText());
            } catch (NumberFormatException nfex) {
                // A non-numeric port becomes 0, so it fails the range check below with the same
                // message as an out-of-range number.
                port = 0;
            }

            //
            // Make sure the proxy server's host name was entered.
            //
            if (host.trim().length() < 1) {
                JOptionPane.showMessageDialog(frame,
                  "You must enter a proxy server host name " +
                  "or IP address.");
                hostField.requestFocus();
            }

            //
            // Make sure the port number is in range.
            //
            else if (port >= 1 && port <= 65535) {

                //
                // Make sure the user entered an authentication password.
                //
                if (pass.length < 1) {
                    JOptionPane.showMessageDialog(frame,
                      "You must enter the status password.");
                    pwField.requestFocus();
                }

                //
                // Save connection information in the properties and
                // start a new thread to open a connection to the
                // specified proxy server status port, using the given
                // password for authentication.
                //
                else {
                    // Reached only when host, port and password all passed. The settings are saved
                    // before connecting.
                    setProperties();
                    started = start();
                }
            } else {
                JOptionPane.showMessageDialog(frame,
                  "The status port must be between 1 and 65535.");
                portField.requestFocus();
            }

            //
            // If thread wasn't started, re-enable the Connect components.
            //
            if (!started) {
                // Every validation failure leaves started false, so the inputs disabled above are
                // turned back on here.
                enableConnect();
            }
        }
    }

    /**
     * This is the body of the receiving thread. It connects, answers the LOGIN prompt with the
     * password, waits for READY, then reads status lines until the connection drops. Every exit
     * path re-enables the Connect controls through doConnError or doCommError.
     */
    public void run()
    {
        char[] pass = pwField.getPassword();
        // This cannot throw, because actionPerformed already parsed this same text and the field
        // stays disabled while the thread runs.
        int pn = Integer.parseInt(portField.getText());
        String host = hostField.getText();
        Socket sock = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String line = null;
        // Status text is changed only through these runnables, posted with invokeLater, because
        // Swing components belong to the event dispatch thread.
        Runnable doReceiving = new Runnable() {
            public void run() {
                statusField.setText("Receiving status updates...");
            } 
        };
        Runnable doConnecting = new Runnable() {
            public void run() {
                statusField.setText("Connecting to " + hostField.getText() +
                  " on port " + portField.getText() + "...");
            } 
        };
        Runnable doConnError = new Runnable() {
            public void run() {
                statusField.setText("Error connecting to " +
                    hostField.getText() + ".");
                enableConnect();
                // The thread reference is cleared on the event dispatch thread once the failure is
                // shown.
                receiveThread = null;
            }
        };
        Runnable doCommError = new Runnable() {
            public void run() {
                statusField.setText("Error communicating with " +
                    hostField.getText() + ".");
                enableConnect();
                receiveThread = null;
            }
        };

        //
        // Open a socket to the proxy server.
        //
        // Create the reader and writer, then perform the initial
        // login/ready handshaking.
        //
        SwingUtilities.invokeLater(doConnecting);
        try {
            sock = new Socket(host, pn);
            // Autoflush covers only println, so the password write below flushes explicitly.
            out = new PrintWriter(sock.getOutputStream(), true);
            in = new BufferedReader(new
              InputStreamReader(sock.getInputStream()));
        } catch (IOException ioex) {
            SwingUtilities.invokeLater(doConnError);
            return;
        }
        SwingUtilities.invokeLater(doReceiving);

        //
        // Waiting for LOGIN prompt
        //
        System.out.println("Connected!");
        try {
            // After this block, line is "READY" only when the handshake succeeded. An early end of
            // stream, a prompt other than LOGIN, a reply other than READY or any read error leaves
            // it null, and the check below treats null as failure.
            if ((line = in.readLine()) != null) {
                if (line.equals("LOGIN")) {
                    System.out.println("Got LOGIN, sending password.");
                    // The password goes out as raw characters, terminated by CRLF.
                    out.print(pass);
                    out.print("\r\n");
                    out.flush();
                    try {
                        System.out.println("Waiting for READY.");
                        line = in.readLine();
                    } catch (IOException ioex) {
                        System.out.println("Error reading READY.");
                        line = null;
                    } finally {
                        if ("READY".equals(line)) {
                            System.out.println("Got READY.");
                        } else {
                            System.out.println("Didn't get READY: " + line);
                            line = null;
                        }
                    }
                } else {
                    System.out.println("Didn't get LOGIN: " + line);
                    line = null;
                }
            }
        } catch (IOException ioex) {
            line = null;
            System.out.println("Error reading LOGIN.");
        }

        //
        // If LOGIN authentication was successful, read proxy server
        // status lines.
        //
        if (null == line) {
            try {
                // Closing the socket also closes its input and output streams.
                sock.close();
            } catch (IOException ioex) {
                System.out.println("Error closing socket.");
            }
            SwingUtilities.invokeLater(doCommError);
            return;
        }
        System.out.println("Ready to read status lines.");
        while (true) {

            //
            // Wait for the next status line.
            //
            final int id;
            final String type;
            String subf;
            try {
                line = in.readLine();
                // A null line means the server closed the connection.
                if (line == null) {
                    // End of stream is turned into an exception so it shares the cleanup and error
                    // report below.
                    throw new IOException("Connection closed");
                }
            } catch (IOException ioex) {
                System.out.println("Closing socket.");
                try {
                    out.close();
                    in.close();
                    sock.close();
                } catch (IOException ioex2) {
                    System.out.println("Error closing socket.");
                }
                SwingUtilities.invokeLater(doCommError);
                return;
            }
            System.out.println("Got input: " + line);

            //
            // Parse the input line into the event type and its ID.
            // Perform an early abort if any of these are missing or
            // invalid.
            //
            StringField sfields = new StringField(line);
            // Every line must begin with a type field and an "id=N" field, such as "CLOSE" then
            // "id=42". Malformed lines are logged and skipped without ending the connection.
            if ((type = sfields.nextField()) == null) {
                System.out.println("Parse error: can't get type");
                continue;
            }
            if ((subf = sfields.nextField()) == null) {
                System.out.println("Parse error: can't get ID");
                continue;
            }
            if (!subf.startsWith("id=")) {
                System.out.println("Parse error: invalid ID");
                continue;
            }
            try {
                // Each loop pass declares a new final id, so the runnables below capture this
                // line's value.
                id = Integer.parseInt(subf.substring(3));
            } catch (NumberFormatException nfex) {
                System.out.println("Parse error: invalid ID");
                continue;
            }

            //
            // Process the "OPEN" status line for the given connection
            // ID.
            //
            if (type.equals("OPEN")) {
                //
                // Get other fields in the events.  Note that there are
                // others which are consumed but are ignored.
                // NOTE - These inner fields cannot be marked as final.
                //
                String ctime = null,
                  cdate = null,
                  cproto = null,
                  cip = null,
                  caddr = null,
                  cport = null,
                  cstate = null;
                while (null != (subf = sfields.nextField())) {
                    if (subf.startsWith("proto=")) {
                        cproto = subf.substring(6);
                    } else if (subf.startsWith("ip=")) {
                        cip = subf.substring(3);
                    } else if (subf.startsWith("date=")) {
                        cdate = subf.substring(5);
                    } else if (subf.startsWith("time=")) {
                        ctime = subf.substring(5);
                    } else if (subf.startsWith("state=")) {
                        cstate = subf.substring(6);
                    } else if (subf.startsWith("host=")) {
                        caddr = subf.substring(5);
                    } else if (subf.startsWith("port=")) {
                        cport = subf.substring(5);
                    } else {
                        System.out.println("OPEN field: " + subf);
                    }
                }
                //
                // Use the inner fields to create a connection
                // record and add a row to the table.
                // NOTE - This code needs to run in the
                // "event dispatch thread".
                //
                StringField ips = new StringField(cip, ':');
                // The ip field holds an address and a port separated by ':', and only the address
                // goes into the table. With no ip field, both parts are null.
                final String csip = ips.nextField();
                String csport = ips.nextField();
                final String cdip = caddr;
                final String cproto2 = cproto;
                Runnable doAddRec = new Runnable() {
                    public void run() {
                        // New rows start with an empty URL until a REQUEST line fills it in.
                        myModel.addRec(id, csip, cdip, cproto2, "");
                    }
                };
                try {
                    // invokeAndWait blocks this thread until the row exists, so a later REQUEST,
                    // UPDATE or CLOSE for the same id is applied after it, in line order. Failures
                    // are only logged and reading continues.
                    SwingUtilities.invokeAndWait(doAddRec);
                } catch (Exception ex) {
                    System.out.println("Exception caught in myModel.addRec()");
                }
            }
            //
            // Process the "CLOSE" status line for the given connection
            // ID.  Use the ID to delete the appropriate row from the
            // connection table.
            //
            else if (type.equals("CLOSE")) {
                Runnable doDeleteRec = new Runnable() {
                    public void run() {
                        myModel.deleteRec(id);
                    }
                };
                try {
                    SwingUtilities.invokeAndWait(doDeleteRec);
                } catch (Exception ex) {
                    System.out.println(
                      "Exception caught in myModel.deleteRec()");
                }
            }
            //
            // Process the "REQUEST" status line for the given connection
            // ID.
            //
            else if (type.equals("REQUEST")) {
                //
                // Get other fields in the events.  Note that there are
                // others which are consumed but are ignored.
                // NOTE - This inner field cannot be marked as final.
                //
                String cmethod = null, cpath = null, cscheme = null,
                  cname = null;
                while (null != (subf = sfields.nextField())) {
                    if (subf.startsWith("method=")) {
                        cmethod = subf.substring(7);
                    } else if (subf.startsWith("scheme=")) {
                        cscheme = subf.substring(7);
                    } else if (subf.startsWith("name=")) {
                        cname = subf.substring(5);
                    } else if (subf.startsWith("path=")) {
                        cpath = subf.substring(5);
                    } else {
                        System.out.println("REQUEST field: " + subf);
                    }
                }
                //
                // Use the inner field to update the URL column
                // of the table row associated with the given
                // connection ID.
                //
                final String cmeth = cmethod, cpath2 = cpath;
                Runnable doUpdUrl = new Runnable() {
                    public void run() {
                        // For example, method=GET and path=index.html show as "GET /index.html". A
                        // missing field appears as the text null.
                        myModel.updateUrl(id, cmeth + " /" + cpath2);
                    }
                };
                try {
                    SwingUtilities.invokeAndWait(doUpdUrl);
                } catch (Exception ex) {
                    System.out.println(
                      "Exception caught in myModel.updateUrl()");
                }
            }
            //
            // Process the "UPDATE" status line for the given connection
            // ID.
            //
            else if (type.equals("UPDATE")) {
                //
                // Get other fields in the events.
                // NOTE - These inner fields cannot be marked "final".
                //
                String cproto = null, cstate = null,
                  caddr = null, cport = null;
                while (null != (subf = sfields.nextField())) {
                    if (subf.startsWith("proto=")) {
                        cproto = subf.substring(6);
                    } else if (subf.startsWith("state=")) {
                        cstate = subf.substring(6);
                    } else if (subf.startsWith("host=")) {
                        caddr = subf.substring(5);
                    } else if (subf.startsWith("port=")) {
                        cport = subf.substring(5);
                    } else {
                        System.out.println("UPDATE field: " + subf);
                    }
                }
                //
                // Use the inner field to update the protocol and
                // destination address field of the table row
                // associated with the given connection ID.  Note that
                // the port information is ignored.
                //
                final String cdip = caddr, cproto2 = cproto;
                Runnable doUpdProto = new Runnable() {
                    public void run() {
                        // Both columns are overwritten, so a line without a proto or host field
                        // sets that column to null.
                        myModel.updateProto(id, cproto2, cdip);
                    }
                };
                try {
                    SwingUtilities.invokeAndWait(doUpdProto);
                } catch (Exception ex) {
                    System.out.println(
                      "Exception caught in myModel.updateProto()");
                }
            }
            //
            // Ignore "RESPONSE" events; log any other event type.
            //
            else if (type.equals("RESPONSE")) {
            } else {
                // Unknown types are only logged.
                System.out.println("Type=" + type + ", id=" + id);
            }
        }
    }

    public static void main(String[] args)
    {
        //
        // Use the system Look and Feel.
        //
        try {
            // Set before any component is created so the frame picks up the system look. On
            // failure the default look stays.
            UIManager.setLookAndFeel(
              UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {}

        //
        // Create and show the frame.  Upon window close, cause the
        // application to exit.
        //
        frame = new ProxyStatus();
        // frame is the static parent used for the message dialogs in actionPerformed.
        frame.addWindowListener(new WindowAdapter() {
            // Exiting the VM also ends a receiving thread that is still blocked on the socket.
            public void windowClosing(WindowEvent e) { System.exit(0); }
        });
        frame.pack();
        frame.setVisible(true);
    }
}
