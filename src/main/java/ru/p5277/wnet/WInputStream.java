/*
 * Buffers payload bytes that the receiving thread delivers through update and eof, and hands them
 * to the reader one byte at a time through read. The AtomicBoolean empty serves as the lock and
 * the wait monitor for data, offset and eos_offset. update accepts only the packet whose 16-bit
 * sequence number is expected next and appends its payload. eof records how many buffered bytes
 * remain before the end of the stream, and read counts that down until it returns -1.
 */
package ru.p5277.wnet;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class WInputStream extends InputStream {
    private WSocket socket = null;
    private final AtomicBoolean empty = new AtomicBoolean(true);
    private byte[] data = null;
    private int offset = 0;
    private int expected_sn = 0;
    private int eos_offset = -1;

    WInputStream(final WSocket l_socket) {
        socket = l_socket;
    };

    @Override
    public int read() throws IOException {
        // eos_offset is -1 until an EOF packet is accepted, then counts the bytes still to read,
        // so 0 means end of stream.
        if (0 == eos_offset) return -1;
        long timestamp = System.currentTimeMillis();
        // Waits in 5 ms steps so a close is noticed quickly, for at most half of get_so_timeout; a
        // timeout of 1000 gives about 500 ms.
        while((empty.get())&&((System.currentTimeMillis() - timestamp) < (socket.get_so_timeout() / 2))) {
            if (socket.is_closed()) throw new SocketException("Socket closed");
            synchronized (empty) {
                try {
                    empty.wait(5);
                } catch (final Exception ex) {}
            }
        }
        synchronized (empty) {
            // Nothing arrived in the window, so this reports a timeout instead of blocking
            // further.
            if (empty.get()) throw new SocketTimeoutException();
            final int octet = data[offset++] & 0xff;
            if (-1 != eos_offset) eos_offset--;
            // data.length equals the unread bytes plus offset, so a fully read array is dropped
            // and the next update starts a fresh one.
            if (data.length == offset) {
                data = null;
                empty.set(true);
            }
            return octet;
        }
    }

    /**
     * Returns true when the caller should acknowledge, for the expected packet or a recent repeat,
     * and false when the packet is out of order. With expected_sn 2 and l_sn 0xFFFE, 0x10000 + 2 -
     * 0xFFFE = 4 < 128, so it counts as a repeat.
     */
    boolean update(final int l_sn, final byte[] l_data, final int l_datasize) throws SocketException, SocketTimeoutException {
        // packets shortly behind the expected sn (with 16-bit wrap-around) are repeats and are acknowledged
        if (((expected_sn > l_sn)&&(128 > (expected_sn - l_sn)))||((expected_sn < l_sn)&&(128 > (0x10000 + expected_sn - l_sn)))) {
            debug("skip packet, sn:" + l_sn + ", expected:" + expected_sn);
            return true;
        }
        if (expected_sn != l_sn) {
            debug("Incorrect sn:" + l_sn + ", expected:" + expected_sn);
            return false;
        }
        synchronized (empty) {
            // A packet with no payload still advances expected_sn below.
            if ((null != l_data)&&(0 != l_datasize)) {
                if (empty.get()) {
                    // Copies exactly l_datasize bytes, because read treats data.length as the end
                    // of valid data.
                    data = new byte[l_datasize];
                    System.arraycopy(l_data, 0, data, 0, l_datasize);
                    offset = 0;
                    eos_offset = -1;
                    empty.set(false);
                    empty.notify();
                } else {
                    // Joins the unread tail with the new payload; 3 unread bytes plus 5 new ones
                    // give an 8-byte array at offset 0.
                    final byte[] tmp = new byte[data.length - offset + l_datasize];
                    System.arraycopy(data, offset, tmp, 0, data.length - offset);
                    System.arraycopy(l_data, 0, tmp, data.length - offset, l_datasize);
                    data = tmp;
                    offset = 0;
                    debug("datasize:" + data.length);
                }
            }
        }
        // Wraps at 16 bits, so 0xFFFF is followed by 0.
        expected_sn = (expected_sn + 1) & 0x0000ffff;
        return true;
    }

    boolean eof(final int l_sn) {
        if (((expected_sn > l_sn)&&(128 > (expected_sn - l_sn)))||((expected_sn < l_sn)&&(128 > (0x10000 + expected_sn - l_sn)))) {
            debug("skip packet, sn:" + l_sn + ", expected:" + expected_sn);
            return true;
        }
        if (expected_sn != l_sn) {
            debug("Incorrect sn:" + l_sn + ", expected:" + expected_sn);
            return false;
        }
        synchronized (empty) {
            // Set only once; a 10-byte array at offset 4 gives 6 bytes left, and an empty buffer
            // means the end is immediate.
            if (-1 == eos_offset) eos_offset = empty.get() ? 0 : data.length - offset;
        }
        expected_sn = (expected_sn + 1) & 0x0000ffff;
        return true;
    }

    void debug(final String l_string) {
        if (WSocket.debug) System.out.println((new SimpleDateFormat("HH:mm:ss.SSS")).format(new Date(System.currentTimeMillis())) + " " + this.getClass().getSimpleName() + " " + l_string);
    }

    @Override
    public void close() {
        debug("close3");
        socket.close();
    };
};
