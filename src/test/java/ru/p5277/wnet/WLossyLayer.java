package ru.p5277.wnet;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * A client layer that drops its next drops sends, so the socket has to resend them.
 */
class WLossyLayer extends WUDPLayer {
    /**
     * Number of sends still to be discarded. It can be reset at any time to lose the next sends.
     */
    int drops;

    WLossyLayer(final String l_host, final int l_port, final int l_drops) throws UnknownHostException {
        super(l_host, l_port);
        drops = l_drops;
    }

    @Override
    void send(final byte[] l_data) throws IOException {
        // While drops is positive, a send is swallowed and not counted as sent.
        if (0 < drops) drops--; else super.send(l_data);
    }
}
