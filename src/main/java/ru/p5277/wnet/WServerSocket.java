/*
 * Runs one WLayer's receive loop in its own thread, started by the constructor, and sends each
 * packet to a WSocket by connection id. INIT requests create a socket with a random 16-bit id and
 * queue it for accept. DSEND and EOF feed the socket's input stream and are acknowledged when
 * accepted, DISCONNECT force-closes the socket, and other request codes get a NACK. Packets
 * without the request flag are replies and go to the matching socket through set_resp. accept
 * takes queued sockets and sends the ACK carrying the new id. The receive thread, accept callers
 * and close(WSocket) share sockets, inits and queue.
 */
package ru.p5277.wnet;

import java.io.IOException;
import java.security.SecureRandom;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class WServerSocket extends Thread {
    private WLayer layer = null;
    /**
     * Set by close(); the loops in run and accept both stop once it is true.
     */
    private boolean closed = false;
    private ConcurrentHashMap<Integer, WSocket> sockets = new ConcurrentHashMap<Integer, WSocket>();
    // the socket made for each INIT, by the client's id: a resent INIT replaces it while it is queued
    private ConcurrentHashMap<Integer, WSocket> inits = new ConcurrentHashMap<Integer, WSocket>();
    /**
     * Sockets made from INITs and not yet returned by accept.
     */
    private LinkedBlockingDeque<WSocket> queue = new LinkedBlockingDeque<WSocket>();
    private Random rnd = new SecureRandom();

    public WServerSocket(final WLayer l_layer) throws SocketException, IOException {
        this.setName("WServerSocket");
        layer = l_layer;
        if (!layer.open()) throw new SocketException("Can't open " + layer.toString());
        start();
    }

    @Override
    public void run() {
        while(!closed) try {
            // A closed layer is reopened on the next pass instead of ending the loop.
            if (layer.is_closed()) layer.open();
            final long t = System.currentTimeMillis();
            final WPartPacket wpp = layer.recv();
            if (null == wpp) continue;
            // For INIT this looks up the client's own id, not an id the server assigned.
            final WSocket _socket = sockets.get(wpp.get_connection_id());
            debug("<" + wpp.toString() + " " + (System.currentTimeMillis() - t) + "ms");
            if (0 != ((1 << WPartPacket.FLAG_REQUEST) & wpp.get_flags())) switch (wpp.get_code()) {
                case WPartPacket.FUNC_INIT:
                    // Once 100 sockets wait to be accepted, the oldest is dropped and closed to
                    // make room.
                    if (100 <= queue.size()) {
                        final WSocket wsocket = queue.poll();
                        try {
                            debug("close1");
                            wsocket.close();
                        } catch (final Exception ex) {}
                    }
                    // An INIT whose id already names a known connection is refused with a NACK.
                    if (null != _socket) {
                        _socket.communicate(new WPartPacket(wpp.get_sn(), WPartPacket.RESP_NACK, WPartPacket.NO_FLAGS, wpp.get_connection_id()), true);
                        break;
                    }
                    // For a resent INIT the earlier socket is discarded only while it is still
                    // queued; a socket that was already accepted stays in sockets.
                    final WSocket _pending = inits.remove(wpp.get_connection_id());
                    if ((null != _pending)&&(queue.remove(_pending))) sockets.remove(_pending.get_id());
                    // Draws random ids from 0 to 65535 until one is not in sockets.
                    int _connection_id;
                    while (null != sockets.get(_connection_id = rnd.nextInt() & 0xffff));
                    // The last argument is true when the INIT carried the compression or
                    // encryption bit, mask 12.
                    final WSocket result = new WSocket(_connection_id, this, layer.make_client_layer(layer.get_rcobj()), 0 != (wpp.get_flags() & ((1 << WPartPacket.FLAG_COMPRESSED) | (1 << WPartPacket.FLAG_ENCRYPTED))));
                    sockets.put(_connection_id, result);
                    // Keyed by the client's id, so the next INIT from that client can find this
                    // socket.
                    inits.put(wpp.get_connection_id(), result);
                    queue.add(result);
                    break;
                case WPartPacket.FUNC_DSEND:
                    // The payload is decrypted with the socket's key. An ACK goes back only when
                    // update returns true, so out-of-order packets get no reply.
                    if ((null != _socket)&&(!_socket.is_closed())&&(_socket.getInputStream().update(wpp.get_sn(), wpp.get_data(_socket.get_secret_key()), wpp.get_datasize()))) _socket.communicate(new WPartPacket(wpp.get_sn(), WPartPacket.RESP_ACK, WPartPacket.NO_FLAGS, wpp.get_connection_id()), true);
                    break;
                case WPartPacket.FUNC_DISCONNECT:
                    if ((null != _socket)&&(!_socket.is_closed())) {
                        // Removed from both collections before the forced close, so accept cannot
                        // return it.
                        sockets.remove(_socket.get_id());
                        queue.remove(_socket);
                        _socket.forced_close();
                    }
                    break;
                case WPartPacket.FUNC_EOF:
                    if ((null != _socket)&&(!_socket.is_closed())&&(_socket.getInputStream().eof(wpp.get_sn()))) _socket.communicate(new WPartPacket(wpp.get_sn(), WPartPacket.RESP_ACK, WPartPacket.NO_FLAGS, wpp.get_connection_id()), true);
                    break;
                default:
                    // Unknown request codes on an open connection get a NACK.
                    if ((null != _socket)&&(!_socket.is_closed())) _socket.communicate(new WPartPacket(wpp.get_sn(), WPartPacket.RESP_NACK, WPartPacket.NO_FLAGS, wpp.get_connection_id()), true);
                }
            else if (null != _socket) _socket.set_resp(wpp);
        } catch (final SocketTimeoutException ex) {
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after close(); the layer is shut when the loop ends.
        layer.close();
    }

    /**
     * Polls in 100 ms steps so close() takes effect and skips sockets closed while queued. The ACK
     * has sn 0 and the new id as its connection id, which tells the client its id; errors are
     * swallowed and the wait goes on.
     */
    public WSocket accept() throws SocketException {
        while(!closed) try {
            WSocket result = queue.poll(100, TimeUnit.MILLISECONDS);
            if ((null == result)||(result.is_closed())) continue;
            result.communicate(new WPartPacket(0, WPartPacket.RESP_ACK, WPartPacket.NO_FLAGS, result.get_id()), true);
            return result;
        } catch (final Exception ex) {}
        throw new SocketException("Socket closed");
    }

    public void close() {
        // Only sets the flag; run stops after its current recv returns.
        closed = true;
    }

    public boolean is_closed() {
        return closed;
    }

    /**
     * Removes the socket from sockets and inits, but not from queue, where accept skips it once it
     * is closed.
     */
    void close(final WSocket l_socket) {
        sockets.remove(l_socket.get_id());
        inits.values().remove(l_socket);
    }

    void debug(final String l_string) {
        if (WSocket.debug) System.out.println((new SimpleDateFormat("HH:mm:ss.SSS")).format(new Date(System.currentTimeMillis())) + " " + toString() + " " + l_string);
    }

    @Override
    public String toString() {
        return "WSS " + layer.toString() + " [" + sockets.size() + " open]";
    }
};
