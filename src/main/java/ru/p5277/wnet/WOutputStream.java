/*
 * Collects written bytes in a buffer sized by the layer's body_size and sends them as one DSEND
 * packet per flush, then waits for the reply through socket.communicate. eof sends an EOF packet
 * with no payload in the same way. Each packet takes a new sequence number from the socket. An ACK
 * clears the buffer, a NACK force-closes the socket, and a missing or other reply raises a timeout
 * while the buffered bytes are kept.
 */
package ru.p5277.wnet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WOutputStream extends OutputStream {
    private WSocket socket = null;
    private byte[] buffer = null;
    private int datasize = 0;

    WOutputStream(final WSocket l_socket) {
        socket = l_socket;
        buffer = new byte[socket.get_layer().get_body_size()];
    };

    public void write(final int l_octet) throws IOException {
        if (socket.is_closed()) throw new SocketException("Connection closed");
        buffer[datasize++] = (byte)l_octet;
        // A full buffer is sent at once, before the next write indexes into it.
        if (datasize == socket.get_layer().get_body_size()) flush();
    }

    /**
     * Even an empty buffer goes out, as a DSEND with zero payload.
     */
    public void flush() throws IOException {
        // flag bits: 1 - request, 4 - encrypted, 8 - compressed
        final WPartPacket reqv_wpp = new WPartPacket(socket.get_and_increment_sn(), WPartPacket.FUNC_DSEND, 1 | (socket.is_compress() ? 8 : 0) | (null != socket.get_secret_key() ? 4 : 0), socket.get_id(), buffer, datasize);
        WPartPacket resp_wpp = null;
        try {
            resp_wpp = socket.communicate(reqv_wpp, false);
        } catch (final IOException ex){
            debug(ex.toString());
            throw ex;
        }
        if (null != resp_wpp) {
            if (WPartPacket.RESP_NACK == resp_wpp.get_code()) {
                debug("close by NACK");
                socket.forced_close();
                throw new SocketException("Connection closed");
            } else if (WPartPacket.RESP_ACK == resp_wpp.get_code()) {
                datasize = 0;
                return;
            }
        }
        // There was no reply, or a code other than ACK or NACK; datasize is left as it was.
        throw new SocketTimeoutException();
    }

    public void eof() throws IOException {
        // Bytes still buffered are not carried by this packet and are cleared on ACK at the reset
        // below, so flush first to send them.
        final WPartPacket reqv_wpp = new WPartPacket(socket.get_and_increment_sn(), WPartPacket.FUNC_EOF, 1 | (socket.is_compress() ? 8 : 0) | (null != socket.get_secret_key() ? 4 : 0), socket.get_id(), null, 0);
        WPartPacket resp_wpp = null;
        try {
            resp_wpp = socket.communicate(reqv_wpp, false);
        } catch (final IOException ex){
            debug(ex.toString());
            throw ex;
        }
        if (null != resp_wpp) {
            if (WPartPacket.RESP_NACK == resp_wpp.get_code()) {
                debug("close by NACK");
                socket.forced_close();
                throw new SocketException("Connection closed");
            } else if (WPartPacket.RESP_ACK == resp_wpp.get_code()) {
                datasize = 0;
                return;
            }
        }
        throw new SocketTimeoutException();
    }

    @Override
    public void close() {
        debug("close2");
        // Closes the whole socket without flushing the buffer.
        socket.close();
    };

    void debug(final String l_string) {
        if (WSocket.debug) System.out.println((new SimpleDateFormat("HH:mm:ss.SSS")).format(new Date(System.currentTimeMillis())) + " " + this.getClass().getSimpleName() + " " + l_string);
    }
};
