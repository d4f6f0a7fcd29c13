/*
 * Runs client and server sockets against each other over loopback UDP, covering connect, plain,
 * compressed and encrypted transfer, end of stream, close, timeouts, resends after loss, several
 * clients, and failed setup. A test starts the server on a fresh port, and connect pairs a client
 * built on a pool thread with the socket the server accepts. The server left in the field is
 * closed after each test.
 */
package ru.p5277.wnet;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WSocketTest {
    private WServerSocket server;
    private int port;

    private static int free_port() throws SocketException {
        // Binding port 0 lets the system choose a free port; the probe is closed on return so the
        // server can bind that number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private void start_server() throws Exception {
        port = free_port();
        server = new WServerSocket(new WUDPLayer(port));
    }

    @AfterEach
    void stop_server() {
        // Tests that never start a server leave the field null.
        if (null != server) server.close();
    }

    private static CompletableFuture<WSocket> start_client(final WLayer l_layer, final boolean l_compress) {
        // The client is built on a pool thread so this thread can call accept at the same time;
        // checked exceptions are wrapped because a supplier cannot throw them.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new WSocket(l_layer, l_compress);
            } catch (final Exception ex) {
                throw new CompletionException(ex);
            }
        });
    }

    /** Connects a client over l_layer and accepts it: { client, accepted }. */
    private WSocket[] connect(final WLayer l_layer, final boolean l_compress) throws Exception {
        final CompletableFuture<WSocket> client = start_client(l_layer, l_compress);
        final WSocket accepted = server.accept();
        // The 10-second bound makes a stalled handshake fail the test instead of hanging it.
        return new WSocket[] { client.get(10, TimeUnit.SECONDS), accepted };
    }

    private WSocket[] connect(final boolean l_compress) throws Exception {
        return connect(new WUDPLayer("127.0.0.1", port), l_compress);
    }

    private static void send(final WSocket l_socket, final byte[] l_data) throws Exception {
        l_socket.getOutputStream().write(l_data);
        l_socket.getOutputStream().flush();
    }

    private static byte[] random_bytes(final int l_size) {
        final byte[] result = new byte[l_size];
        // Seeding with the size gives the same bytes for the same size on every run.
        new Random(l_size).nextBytes(result);
        return result;
    }

    private static byte[] text(final int l_size) {
        final StringBuilder sb = new StringBuilder();
        while (sb.length() < l_size) sb.append("line ").append(sb.length()).append(" of a compressible text\n");
        return sb.substring(0, l_size).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void connect_and_round_trip() throws Exception {
        start_server();
        final WSocket[] pair = connect(false);
        // The accepted socket reports the same compression setting the client asked for.
        assertFalse(pair[1].is_compress());
        final byte[] data = random_bytes(16384);
        send(pair[0], data);
        // readNBytes blocks until all 16384 bytes are there, so the data arrives complete even
        // when it needs several packets.
        assertArrayEquals(data, pair[1].getInputStream().readNBytes(data.length));
        final byte[] answer = "sam takoy!".getBytes(StandardCharsets.UTF_8);
        send(pair[1], answer);
        assertArrayEquals(answer, pair[0].getInputStream().readNBytes(answer.length));
    }

    @Test
    void compressed_data_arrives_equal() throws Exception {
        start_server();
        final WSocket[] pair = connect(true);
        assertTrue(pair[1].is_compress());
        final byte[] data = text(16384);
        send(pair[0], data);
        assertArrayEquals(data, pair[1].getInputStream().readNBytes(data.length));
    }

    private WSocket[] connect_encrypted(final boolean l_compress) throws Exception {
        final WSocket[] pair = connect(l_compress);
        // Both ends get the same 16-byte key.
        final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        pair[0].set_key(key);
        pair[1].set_key(key);
        return pair;
    }

    @Test
    void encrypted_round_trip_both_ways() throws Exception {
        start_server();
        final WSocket[] pair = connect_encrypted(false);
        final byte[] data = random_bytes(16384);
        send(pair[0], data);
        assertArrayEquals(data, pair[1].getInputStream().readNBytes(data.length));
        send(pair[1], data);
        assertArrayEquals(data, pair[0].getInputStream().readNBytes(data.length));
    }

    @Test
    void encrypted_compressed_stream_ends_with_eof() throws Exception {
        start_server();
        final WSocket[] pair = connect_encrypted(true);
        final byte[] data = text(16384);
        send(pair[0], data);
        // eof is what lets the peer's readAllBytes return; without it the read would keep waiting.
        pair[0].getOutputStream().eof();
        assertArrayEquals(data, pair[1].getInputStream().readAllBytes());
    }

    @Test
    void eof_ends_the_stream_after_its_tail() throws Exception {
        start_server();
        final WSocket[] pair = connect(false);
        send(pair[0], "first part of the stream, ".getBytes(StandardCharsets.UTF_8));
        // Only the first 10 bytes are read; the other 16 must stay buffered and come before the
        // tail.
        assertEquals("first part", new String(pair[1].getInputStream().readNBytes(10), StandardCharsets.UTF_8));
        send(pair[0], "and its tail".getBytes(StandardCharsets.UTF_8));
        pair[0].getOutputStream().eof();
        assertEquals(" of the stream, and its tail", new String(pair[1].getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Once the stream has ended, a further read keeps returning -1.
        assertEquals(-1, pair[1].getInputStream().read());
    }

    @Test
    void close_reaches_the_peer() throws Exception {
        start_server();
        WSocket[] pair = connect(false);
        pair[0].close();
        // Closing works in both directions: client first, then on a new pair the accepted side
        // first.
        wait_closed(pair[1]);
        pair = connect(false);
        pair[1].close();
        wait_closed(pair[0]);
        final WSocket closed = pair[0];
        // Writing to a socket closed by its peer throws.
        assertThrows(SocketException.class, () -> closed.getOutputStream().write(1));
    }

    private static void wait_closed(final WSocket l_socket) throws InterruptedException {
        // Polls up to 200 times with 10 ms waits, about two seconds, since the close reaches the
        // peer asynchronously.
        for (int i = 0; i < 200 && !l_socket.is_closed(); i++) Thread.sleep(10);
        assertTrue(l_socket.is_closed());
    }

    @Test
    void read_with_nothing_sent_times_out() throws Exception {
        start_server();
        final WSocket client = connect(false)[0];
        // With a 200 ms timeout and no data sent, read throws SocketTimeoutException.
        client.set_so_timeout(200);
        assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
    }

    @Test
    void lost_packets_are_resent() throws Exception {
        start_server();
        // Setting drops to 1 here loses the client's first send during connect, so the handshake
        // must survive one lost packet.
        final WLossyLayer layer = new WLossyLayer("127.0.0.1", port, 1);
        final WSocket[] pair = connect(layer, false);
        // Reset so the first data packet is lost as well and has to be resent.
        layer.drops = 1;
        final byte[] data = random_bytes(1000);
        send(pair[0], data);
        assertArrayEquals(data, pair[1].getInputStream().readNBytes(data.length));
    }

    @Test
    void each_client_gets_its_own_answer() throws Exception {
        start_server();
        // Three clients share one server; each accepted socket must stay paired with its own
        // client.
        final WSocket[][] pairs = { connect(false), connect(false), connect(false) };
        for (int i = 0; i < pairs.length; i++) send(pairs[i][0], ("client " + i).getBytes(StandardCharsets.UTF_8));
        // "client i" is 8 bytes, so each accepted socket reads exactly its own message and echoes
        // it with a prefix.
        for (final WSocket[] pair : pairs) send(pair[1], ("re: " + new String(pair[1].getInputStream().readNBytes(8), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        // "re: client i" is 12 bytes.
        for (int i = 0; i < pairs.length; i++) assertEquals("re: client " + i, new String(pairs[i][0].getInputStream().readNBytes(12), StandardCharsets.UTF_8));
    }

    @Test
    void connect_without_server_times_out() throws Exception {
        final WUDPLayer layer = new WUDPLayer("127.0.0.1", free_port());
        // Nothing listens on the fresh port, so the constructor times out, and the layer must be
        // closed afterwards.
        assertThrows(SocketTimeoutException.class, () -> new WSocket(layer));
        assertTrue(layer.is_closed());
    }

    @Test
    void server_on_a_busy_port_fails() throws Exception {
        try (DatagramSocket busy = new DatagramSocket(0)) {
            // The probe socket keeps the port bound while the server tries it.
            assertThrows(SocketException.class, () -> new WServerSocket(new WUDPLayer(busy.getLocalPort())));
        }
    }

    @Test
    void resent_init_makes_one_socket() throws Exception {
        start_server();
        final CompletableFuture<WSocket> client = start_client(new WUDPLayer("127.0.0.1", port), false);
        // Waiting before accept gives the client time to send its init more than once.
        Thread.sleep(1200);
        server.accept();
        client.get(5, TimeUnit.SECONDS);
        // Closing the server after 300 ms should make this second accept throw; returning a socket
        // here would mean a repeated init made a second connection.
        CompletableFuture.runAsync(server::close, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
        assertThrows(SocketException.class, server::accept);
    }
}
