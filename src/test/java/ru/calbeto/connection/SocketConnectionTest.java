/*
 * Checks that stop ends a SocketConnection's reader thread while it blocks on an idle socket. It
 * then checks that attaching a new socket to the same connection starts a reader that delivers
 * frames again. A loopback ServerSocket on a free port plays the server, and AppHost's TaxiService
 * is passed for both listener arguments.
 */
package ru.calbeto.connection;

import static org.junit.Assert.assertFalse;
import static ru.calbeto.net.packet.Frames.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.net.packet.PacketFactory;
import ru.calbeto.taxi.driver.AppHost;
import ru.calbeto.taxi.driver.service.TaxiService;

/**
 * The connection's reader thread against a plain loopback server, with the app's service as its
 * listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    @Test
    public void stopEndsTheReaderAndTheNextConnectionIsReadAgain() throws Exception {
        AppHost host = new AppHost();
        TaxiService service = host.service.get();
        SocketConnection connection = new SocketConnection(new PacketFactory(null), service, service);
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            String address = "127.0.0.1:" + server.getLocalPort();
            connection.attachSocket(address, new Socket("127.0.0.1", server.getLocalPort()));
            // The server end is accepted but never written to, so the first reader blocks waiting
            // for data.
            server.accept();
            Thread reader = connection.readerThread;
            // Stopped while it waits for data.
            Thread.sleep(200);
            connection.stop();
            // The join is bounded at 3 s, so a reader that ignores stop fails the assertion
            // instead of hanging the test.
            reader.join(3000);
            assertFalse(reader.isAlive());

            connection.attachSocket(address, new Socket("127.0.0.1", server.getLocalPort()));
            // frame(70, field(0, b(0))) is a 10-byte frame; once the new reader queues it,
            // queueSize reaches 1.
            server.accept().getOutputStream().write(frame(70, field(0, b(0))));
            AppHost.waitFor("the server's frame", () -> connection.queueSize() == 1);
        } finally {
            // disconnect and stop run even after a failure, and then host.stop shuts down the
            // service and the dispatch server.
            connection.disconnect();
            connection.stop();
            host.stop();
        }
    }
}
