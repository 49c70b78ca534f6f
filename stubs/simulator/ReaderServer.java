package simulator;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stand-in for a network reader, which cannot be had here: a TCP server on 127.0.0.1, on a free
 * port, that puts a SimulatedReader behind each link it accepts, one link at a time.
 */
public class ReaderServer extends Thread {
    private ServerSocket server;
    private SimulatedReader reader;

    public ReaderServer(SimulatedReader reader) throws IOException {
        super("ReaderServer");
        this.reader = reader;
        // Bound to the loopback address only, so unlike a reader on a network it takes no link
        // from another machine.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                reader.attach(socket.getOutputStream());
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                try {
                    for (int count; (count = in.read(buffer)) > 0;) {
                        reader.receive(Arrays.copyOf(buffer, count));
                    }
                } catch (IOException ex) {
                    // the link dropped: wait for the next one
                }
                socket.close();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
