/*
 * Abstract transport under the sockets: subclasses open, send raw bytes, receive parsed
 * WPartPackets and close, and make_client_layer builds a per-connection layer from get_rcobj. The
 * defaults are a 500 comm timeout and 8 KiB bodies, and a new layer starts closed.
 */
package ru.p5277.wnet;

import java.io.IOException;

public abstract class WLayer {
    protected int comm_timeout = 500;
    protected int body_size = 8 * 1024;
    protected boolean is_closed = true;

    abstract boolean open() throws IOException;
    abstract void send(final byte[] data) throws IOException;
    abstract WPartPacket recv() throws IOException;
    abstract void close();
    abstract Object get_rcobj();
    abstract WLayer make_client_layer(final Object l_data) throws Exception;

    int get_comm_timeout() {
        return comm_timeout;
    }

    int get_body_size() {
        return body_size;
    }

    boolean is_closed() {
        return is_closed;
    }
};
