/*
 * Keeps one socket link to the game server, with a writer thread and a reader thread that both run
 * run(). open() starts the writer, which connects, starts the reader and then drains the outgoing
 * queue that send() fills. The reader decodes framed packets and hands them to the canvas or the
 * image loader. Both threads share the streams and the connected and closed flags, and close()
 * ends both loops by clearing connected and closing the streams.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class Connection implements Runnable {
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private String url = "socket://game.example:20161";
    private boolean connected = false;
    /**
     * Package-visible so Menu can tell whether open() must be called before sending; true until
     * open() runs and again after close().
     */
    boolean closed = true;
    private Thread writer = null;
    private Thread reader = null;
    /**
     * Queue of two-element byte arrays: index 0 holds the one-byte code and index 1 the payload;
     * the writer sends and removes them oldest first.
     */
    private Vector outgoing;
    private boolean started;
    /**
     * Bytes sent and received, counting the payload plus the four header bytes of each packet.
     */
    private int traffic = 0;

    public Connection() {
        outgoing = new Vector();
        // The setting server.url (such as socket://127.0.0.1:20161) points the client at another
        // server, as the stand-in on this machine.
        String server = System.getProperty("server.url");
        if (server != null)
            url = server;
        started = false;
    }

    /**
     * Must run before send(), since send() synchronizes on the writer thread created here.
     * Clearing the queue drops packets left from an earlier session.
     */
    final void open() {
        System.out.println("Open connection");
        closed = false;
        outgoing.removeAllElements();
        writer = new Thread(this);
        writer.start();
    }

    final void close() {
        try {
            System.out.println("Closing connection");
            // The exception is thrown and caught only so the caller's stack gets printed; all
            // closing work happens in the catch block.
            throw new Exception("Close stacktrace");
        } catch (Exception exception) {
            exception.printStackTrace();
            // Setting closed before the streams close lets the reader and writer, whose blocked
            // calls then fail, see closed and return quietly from their catch block.
            closed = true;
            connected = false;
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("Connection closed");
        }
    }

    public final void run() {
        try {
            // Both threads run this method; the writer is told apart by identity, and every other
            // thread takes the reader branch.
            if (Thread.currentThread() == writer) {
                System.out.println("Open");
                if (input != null)
                    input.close();
                if (input != null)
                    input.close();
                if (connection != null)
                    connection.close();
                closed = false;
                connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
                input = connection.openInputStream();
                output = connection.openOutputStream();
                connected = true;
                System.out.println("Connected");
                // The reader starts only after both streams are open, so it never reads a null
                // input.
                reader = new Thread(this);
                reader.start();
                while (connected) {
                    synchronized (writer) {
                        // Wakes at least once a second, or earlier when send() notifies on this
                        // same monitor.
                        writer.wait(1000L);
                    }
                    while (outgoing.size() > 0) {
                        byte packet[][] = (byte[][]) outgoing.elementAt(0);
                        System.out.println("write " + packet[0][0] + " " + packet[1].length);
                        // header: marker 42, code, 16-bit length (low byte first)
                        output.write(new byte[]{42, packet[0][0], (byte) packet[1].length, (byte) (packet[1].length >> 8)});
                        output.write(packet[1]);
                        output.flush();
                        // For example, a 300-byte payload gets the header 42, code, 44, 1, and
                        // traffic grows by 304.
                        traffic += packet[1].length + 4;
                        packet[0] = null;
                        packet[1] = null;
                        outgoing.removeElementAt(0);
                    }
                }
            } else {
                System.out.println("Reader started" + Thread.currentThread());
                while (connected) {
                    int marker = DataIO.readByte(input);
                    // A stray marker throws, which ends the reader through the shared catch block.
                    if (marker != 42)
                        throw new IOException("Wrong packet " + marker);
                    byte code = (byte) DataIO.readByte(input);
                    int length = DataIO.readShort(input);
                    byte data[] = new byte[length];
                    // read may return fewer bytes than asked, so this loops until the payload is
                    // full; end of stream throws.
                    for (int offset = 0; offset < length; ) {
                        int read = input.read(data, offset, length - offset);
                        if (read != -1) {
                            offset += read;
                            continue;
                        }
                        throw new IOException("Cannot read packet");
                    }

                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    System.out.println("Code " + code + " len " + length);
                    // Codes 30 and 31 carry images, with 31 passing true to the loader; all other
                    // codes go to the canvas.
                    if (code != 30 && code != 31)
                        Main.canvas.handleNetworkCommand(code, stream);
                    else
                        ImageLoader.loadImage(stream, code == 31);
                    // Bytes the handler did not consume are reported back to the server through
                    // log().
                    if (stream.available() != 0)
                        log("Left " + stream.available() + " bytes, code " + code + ", length = " + length);
                    traffic += length + 4;
                    System.out.println("Traffic " + traffic);
                    stream.close();
                }
            }
        } catch (Exception exception) {
            System.out.println("Run out while loop, isClosed=" + closed);
            // When close() already ran, this is the expected end of a loop and nothing is
            // reported; the first thread to fail closes the link, so the second one returns here.
            if (closed) return;
            try {
                close();
            } catch (Exception ignored) {
            }
            exception.printStackTrace();
            Main.canvas.addMessage(16, "Error: " + exception.getMessage());
            try {
                // Code -1 with a null stream tells the canvas the link is lost.
                Main.canvas.handleNetworkCommand((byte) -1, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only queues the packet and wakes the writer; the actual write happens on the writer thread.
     */
    public final void send(byte code, byte data[]) {
        byte packet[][] = {{code}, data};
        outgoing.addElement(packet);
        synchronized (writer) {
            writer.notify();
        }
    }

    /**
     * Sends the text to the server as a code 2 packet through the shared connection; any failure
     * is swallowed.
     */
    public static void log(String s) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataIO.writeString(out, s);
            System.out.println("Log " + s);
            GameManager.connection.send((byte) 2, out.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }
}
