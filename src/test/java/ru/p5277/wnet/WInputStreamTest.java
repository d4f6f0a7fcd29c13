/*
 * Tests the receive stream's handling of sequence numbers and the socket's 16-bit sequence
 * counter.
 */
package ru.p5277.wnet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WInputStreamTest {
    @Test
    void update_acknowledges_repeats_and_refuses_sn_ahead() throws Exception {
        final WInputStream wis = new WInputStream(null);
        // A packet numbered 0xFFFF is accepted before 0, and its byte 9 is never read back: the
        // first read returns 'a'.
        assertTrue(wis.update(0xFFFF, new byte[] { 9 }, 1));
        assertTrue(wis.update(0, new byte[] { 'a' }, 1));
        // Resending sn 0 is still acknowledged with true, yet its byte is only read once.
        assertTrue(wis.update(0, new byte[] { 'a' }, 1));
        // The packet for sn 2 arrives while 1 is missing, so it is refused; after 1 it is
        // accepted.
        assertFalse(wis.update(2, new byte[] { 'c' }, 1));
        assertTrue(wis.update(1, new byte[] { 'b' }, 1));
        assertEquals('a', wis.read());
        assertEquals('b', wis.read());
        assertTrue(wis.update(2, new byte[] { 'c' }, 1));
        assertEquals('c', wis.read());
    }

    @Test
    void sn_wraps_at_16_bits() throws Exception {
        final WSocket socket = new WSocket(1, null, new WUDPLayer(0), false);
        // 0x10000 calls on a fresh socket go once round the 16-bit range, so the next value is 0
        // again.
        for (int i = 0; i < 0x10000; i++) socket.get_and_increment_sn();
        assertEquals(0, socket.get_and_increment_sn());
        assertEquals(1, socket.get_and_increment_sn());
    }
}
