/*
 * Checks the packet header: built fields survive gen_data and parsing, and short or damaged byte
 * arrays make the constructor or get_data throw SocketException.
 */
package ru.p5277.wnet;

import static org.junit.jupiter.api.Assertions.*;

import java.net.SocketException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WPartPacketTest {
    @Test
    void header_round_trip() throws Exception {
        final byte[] body = { 1, 2, 3, 4, 5 };
        // The packet is serialized with gen_data and parsed back from those bytes; each header
        // field and the body must come back unchanged.
        final WPartPacket wpp = new WPartPacket(new WPartPacket(0xABCD, WPartPacket.FUNC_DSEND, 1, 0xCAFEBABE, body, body.length).gen_data(null));
        assertEquals(0xABCD, wpp.get_sn());
        assertEquals(WPartPacket.FUNC_DSEND, wpp.get_code());
        assertEquals(1, wpp.get_flags());
        assertEquals(0xCAFEBABE, wpp.get_connection_id());
        assertArrayEquals(body, wpp.get_data(null));
    }

    @Test
    void bad_headers_are_refused() throws Exception {
        // Arrays of 9 bytes and of 10 zero bytes are both refused as headers.
        assertThrows(SocketException.class, () -> new WPartPacket(new byte[9]));
        assertThrows(SocketException.class, () -> new WPartPacket(new byte[10]));
        final byte[] past_end = new WPartPacket(0, WPartPacket.FUNC_DSEND, 1, 0, new byte[4], 4).gen_data(null);
        // Keeping only 13 bytes of a packet with a 4-byte body must be refused.
        assertThrows(SocketException.class, () -> new WPartPacket(Arrays.copyOf(past_end, 13)));
    }

    @Test
    void truncated_compressed_body_is_refused() throws Exception {
        // Flags 1 | 8 with 1000 zero bytes give a compressible body.
        final byte[] whole = new WPartPacket(0, WPartPacket.FUNC_DSEND, 1 | 8, 0, new byte[1000], 1000).gen_data(null);
        final byte[] cut = Arrays.copyOf(whole, WPartPacket.HEADER_SIZE + 4);
        // As a big-endian pair, 0 and 4 read as 4: the number of body bytes kept after
        // HEADER_SIZE.
        cut[8] = 0;
        cut[9] = 4;
        // The timeout makes a get_data that never returns on the cut body fail after two seconds
        // instead of stalling the run.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> assertThrows(SocketException.class, () -> new WPartPacket(cut).get_data(null)));
    }
}
