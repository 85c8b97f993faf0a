// Stand-in for a receipt (ESC/POS) or label (TSPL) printer, a device that is not here: it listens on a
// TCP port of 127.0.0.1, answers its own language's status query with the status it was started with,
// leaves the other language's query unanswered, and prints what it receives in hex and as GBK text.
//   java -cp target/classes standin.PrinterStandIn esc|tsc [ok|paper|cover|error] [port]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterStandIn {
    private static final byte[] ESC_QUERY = {0x10, 0x04, 0x02};
    private static final byte[] TSC_QUERY = {0x1b, '!', '?'};

    private final byte[] query;
    private final int reply;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket server;

    public PrinterStandIn(String language, String status) {
        boolean esc = language.equals("esc");
        query = esc ? ESC_QUERY : TSC_QUERY;
        // ESC/POS DLE EOT 2: bits 1 and 4 always set, 0x04 cover open, 0x20 paper end, 0x40 error.
        // TSPL ESC ! ?: 0 ready, 0x01 head open, 0x04 paper out, 0x80 other error.
        switch (status) {
            case "paper":
                reply = esc ? 0x32 : 0x04;
                break;
            case "cover":
                reply = esc ? 0x16 : 0x01;
                break;
            case "error":
                reply = esc ? 0x52 : 0x80;
                break;
            default:
                reply = esc ? 0x12 : 0x00;
        }
    }

    /** Listens on 127.0.0.1 (port 0 takes a free one) and returns the port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    synchronized (clients) {
                        clients.add(client);
                    }
                    Thread serve = new Thread(() -> serve(client), "printer-client");
                    serve.setDaemon(true);
                    serve.start();
                }
            } catch (IOException closed) {
                // the stand-in was closed
            }
        }, "printer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private void serve(Socket client) {
        byte[] last = new byte[3];
        byte[] buffer = new byte[4096];
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
                show(Arrays.copyOf(buffer, n));
                for (int i = 0; i < n; i++) {
                    last[0] = last[1];
                    last[1] = last[2];
                    last[2] = buffer[i];
                    // Only this exact three-byte sequence gets a reply. A real ESC/POS printer
                    // also answers DLE EOT with 1, 3 or 4, but here those bytes go unanswered like
                    // any other data.
                    if (Arrays.equals(last, query)) {
                        socket.getOutputStream().write(reply);
                        socket.getOutputStream().flush();
                        System.out.printf("printer: status query answered with %02x%n", reply);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("printer: connection ended: " + e.getMessage());
        }
    }

    private static void show(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x ", b));
        }
        System.out.println("printer: got " + data.length + " bytes: " + hex.toString().trim());
        System.out.println("printer: text: " + new String(data, Charset.forName("GBK")).replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "."));
    }

    /** Everything received so far, over every connection. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Stops listening and drops every connection, as a printer that is switched off. */
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(args.length > 0 ? args[0] : "esc", args.length > 1 ? args[1] : "ok");
        int port = printer.listen(args.length > 2 ? Integer.parseInt(args[2]) : 9100);
        System.out.println("printer: " + (args.length > 0 ? args[0] : "esc") + " printer on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
