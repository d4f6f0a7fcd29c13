/*
 * Provides a two-way byte-stream connection over a WLayer packet transport, with the connection's
 * state kept in a WInputStream and a WOutputStream. The client constructor opens the layer and
 * starts a receiver thread that reads packets. That thread passes replies to set_resp and handles
 * data, EOF and disconnect requests itself. It then sends an INIT request and adopts the
 * connection id from the reply. communicate and set_resp share recv_sn and recv_wpp under the wis
 * monitor, so a caller of communicate waits there until the receiver posts the reply with the
 * matching sn.
 */
package ru.p5277.wnet;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class WSocket
{
	public static final String VERSION = "0.2";

	// client
	public WSocket(WLayer l_layer) throws Exception { this(l_layer, false); }
	public WSocket(WLayer l_layer, boolean l_compress) throws Exception
	{
		compress = l_compress;
		layer = l_layer;
		if (!layer.open()) throw new SocketException("Can't open " + layer);
		id = new SecureRandom().nextInt();
		wos = new WOutputStream(this);
		wis = new WInputStream(this);
		receiver = new Thread(new Runnable ()
			{
			public void run()
			{
				while (!closed)
				try
				{
					long t = System.currentTimeMillis();
					WPartPacket wpp = layer.recv();
					// recv returns null when nothing usable arrived, so the loop goes back and
					// checks closed again.
					if (null == wpp) continue;
					debug("<" + wpp + " " + (System.currentTimeMillis() - t) + "ms");
					// A clear lowest flag bit marks a reply, which wakes the waiting communicate;
					// a set bit marks a request, handled by its code.
					if (0 == (1 & wpp.get_flags())) set_resp(wpp);
						else switch (wpp.get_code())
					{
					case WPartPacket.FUNC_DSEND:
						// The ACK is sent only when wis.update returns true. It is send-only
						// because this thread is the one that calls set_resp, so waiting here for
						// a reply would stall every reply.
						if (wis.update(wpp.get_sn(), wpp.get_data(secret_key), wpp.get_datasize()))
							communicate(new WPartPacket(wpp.get_sn(), WPartPacket.RESP_ACK, WPartPacket.NO_FLAGS, id), true);
						break;
					case WPartPacket.FUNC_EOF:
						if (wis.eof(wpp.get_sn()))
							communicate(new WPartPacket(wpp.get_sn(), WPartPacket.RESP_ACK, WPartPacket.NO_FLAGS, id), true);
						break;
					case WPartPacket.FUNC_DISCONNECT:
						forced_close();
						break;
					}
				} catch (SocketTimeoutException ex) {} catch (Exception ex) { if (!closed) ex.printStackTrace(); }
			}});
		receiver.setName("WSocket receiver");
		receiver.start();
		// Flag 1 marks the packet as a request, and 8 is added when compression is asked for.
		WPartPacket reqv_wpp = new WPartPacket(0, WPartPacket.FUNC_INIT, 1 | (l_compress ? 8 : 0), id);
		WPartPacket resp_wpp;
		try { resp_wpp = communicate(reqv_wpp, false); } catch (IOException ex) { forced_close(); throw ex; }
		// Anything but a plain ACK reply closes the socket instead of connecting.
		if (0 != (1 & resp_wpp.get_flags()) || WPartPacket.RESP_ACK != resp_wpp.get_code())
		{
			forced_close();
			throw new SocketException("Connection closed");
		}
		id = resp_wpp.get_connection_id();
		debug("connected");
	}

	// server
	WSocket(Integer l_id, WServerSocket l_wss, WLayer l_layer, boolean l_compress) throws SocketException, IOException
	{
		id = l_id;
		compress = l_compress;
		wss = l_wss;
		layer = l_layer;
		wos = new WOutputStream(this);
		wis = new WInputStream(this);
	}

	/**
	 * Resends the packet until a reply with the same sn arrives or SO_TIMEOUT passes since the
	 * first try. A call that waits resets recv_sn so an older reply can't match; a send-only call
	 * leaves it to the caller that waits. Between sends it waits up to the layer's comm_timeout.
	 * In send-only mode it returns null after one send.
	 */
	WPartPacket communicate(WPartPacket l_reqv_packet, boolean l_send_only) throws IOException
	{
		byte[] reqv_data = l_reqv_packet.gen_data(secret_key);
		long timestamp1 = System.currentTimeMillis();
		if (!l_send_only) recv_sn = null;
		for (;;)
		{
			// Each round sends up to three times. A client then closes and reopens its layer and
			// starts another round, so only a reply, closing or passing SO_TIMEOUT ends the loop.
			for (int try_cntr = 0; try_cntr < 3; try_cntr++)
			{
				if (closed) throw new SocketException("Connection closed");
				if (System.currentTimeMillis() - timestamp1 > SO_TIMEOUT) throw new SocketTimeoutException();
				debug(">" + l_reqv_packet.toString());
				layer.send(reqv_data);
				if (!l_send_only)
				{
					long timestamp2 = System.currentTimeMillis();
					while (System.currentTimeMillis() - timestamp2 < layer.get_comm_timeout())
					{
						if (closed) throw new SocketException("Connection closed");
						if (System.currentTimeMillis() - timestamp1 > SO_TIMEOUT) throw new SocketTimeoutException();
						synchronized (wis)
						{
							// Polling every 5 ms still sees the reply if the notify in set_resp
							// came before this wait began.
							try { wis.wait(5); } catch (Exception ex) {}
							if (null != recv_sn && recv_sn.intValue() == l_reqv_packet.get_sn()) return recv_wpp;
						}
					}
				}
				else return null;
			}
			if (null == wss) { layer.close(); layer.open(); debug("reconnect"); } // client
		}
	}

	synchronized int get_and_increment_sn()
	{
		// Only the low 16 bits are used, so sn_cntr 65536 gives sn 0, and int overflow still
		// yields 0..65535.
		return sn_cntr++ & 0xFFFF;
	}

	public WInputStream getInputStream() { return wis; }
	public WOutputStream getOutputStream() { return wos; }
	public void close()
	{
		if (!closed)
		{
			// Sent without waiting and with errors ignored, because forced_close follows either
			// way.
			try { communicate(new WPartPacket(0, WPartPacket.FUNC_DISCONNECT, 1, id), true); } catch (Exception ex) { }
			forced_close();
		}
	}

	void forced_close()
	{
		if (!closed)
		{
			// A client closes its own layer, while a server-side socket hands itself to wss.close.
			if (null == wss) layer.close();
				else wss.close(this);
			closed = true;
			debug("closed");
		}
	}

	public boolean is_closed() { return closed; }
	public int get_id() { return id; }
	public int get_so_timeout() { return so_timeout; }
	public void set_so_timeout(int l_timeout) { so_timeout = l_timeout; }
	void debug(String l_string) { if (debug) System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " " + toString() + " " + l_string); }
	public static void set_debug(boolean l_debug) { debug = l_debug; }
	public String toString() { return "WSock" + (null != wss ? "S" : "C") + " " + layer.toString() + " id:" + String.format("%08X", id) + "\t"; }
	void set_resp(WPartPacket l_wpp)
	{
		synchronized (wis)
		{
			// Setting recv_wpp before recv_sn under the same lock means communicate never matches
			// an sn paired with another packet.
			recv_wpp = l_wpp;
			recv_sn = l_wpp.get_sn();
			wis.notify();
		}
	}

	public void set_compress(boolean l_compress) { compress = l_compress; }
	public boolean is_compress() { return compress; }
	public void set_crypt(boolean l_crypt) { crypt = l_crypt; }
	public boolean is_crypt() { return crypt; }
	public void set_key(byte[] l_bytes) { secret_key = new SecretKeySpec(l_bytes, "AES"); }
	SecretKey get_secret_key() { return secret_key; }
	public WLayer get_layer() { return layer; }

	// config
	static boolean debug = false;
	/**
	 * Total milliseconds communicate keeps resending, counted from the first send, and the
	 * starting so_timeout.
	 */
	static final int SO_TIMEOUT = 5000;

	// work fields
	private           boolean closed  = false;
	private           int    id;
	private           int    so_timeout  = SO_TIMEOUT;
	private           int    sn_cntr     = 0;
	private           boolean compress   = false;
	private           boolean crypt      = false;
	private final  WOutputStream wos;
	private final  WInputStream  wis;
	private           SecretKey secret_key = null;
	private           Thread   receiver = null;
	/**
	 * Null means no reply has arrived since the last waiting communicate began.
	 */
	private           Integer  recv_sn   = null;
	private           WPartPacket recv_wpp = null;
	private           WServerSocket wss = null;
	private           WLayer layer;
}
