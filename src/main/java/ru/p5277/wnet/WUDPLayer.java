/*
 * Carries packets over UDP for the WLayer interface in three forms. A client sends to a fixed host
 * and port. A server binds a local port. A layer built by make_client_layer reuses the server's
 * socket and the sender's address from a received datagram. recv reads datagrams into one
 * per-instance buffer and parses them into WPartPacket objects, and get_rcobj exposes the last
 * datagram so a per-peer layer can be made from it.
 */
package ru.p5277.wnet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class WUDPLayer extends WLayer
{
	// client
	public WUDPLayer(String l_host, int l_port) throws UnknownHostException
	{
		// A null host leaves addr null, so open binds port just as the server form does.
		addr = null == l_host ? null : InetAddress.getByName(l_host);
		port = l_port;
		isa = null;
	}

	// server
	public WUDPLayer(int l_port) throws UnknownHostException
	{
		addr = null;
		port = l_port;
		isa = null;
	}

	// client from server
	WUDPLayer(DatagramSocket l_socket, DatagramPacket l_dp) throws UnknownHostException
	{
		socket = l_socket;
		isa = (InetSocketAddress) l_dp.getSocketAddress();
		addr = isa.getAddress();
		port = isa.getPort();
		// The shared server socket is already open, so this layer starts open.
		is_closed = false;
	}

	boolean open()
	{
		try
		{
			// Only layers made from a server datagram have isa set; they keep the shared socket
			// and create none.
			if (null == isa)
			{
				// The receive buffer holds one packet: a 10-byte header plus body_size, and the
				// 16-byte AES block that encryption may add to the body.
				socket = null == addr ? new DatagramSocket(port) : new DatagramSocket();
				// With this timeout, receive throws after comm_timeout, recv returns null, and the
				// caller's loop can see a close.
				socket.setSoTimeout(comm_timeout);
				socket.setReceiveBufferSize(WPartPacket.HEADER_SIZE + body_size + 16);
				is_closed = false;
			}
			return true;
		} catch (Exception ex) { return false; }
	}

	void send(byte[] l_data) throws IOException
	{
		socket.send(new DatagramPacket(l_data, l_data.length, addr, port));
	}

	WPartPacket recv() throws IOException
	{
		try
		{
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			while (!is_closed)
				synchronized (buffer)
			{
				if (!socket.isClosed())
				{
					socket.receive(dp);
					// Datagrams shorter than the header are dropped and the loop reads again.
					if (dp.getLength() >= WPartPacket.HEADER_SIZE)
					{
						recv_dp = dp;
						// The packet is parsed from the whole buffer array; the datagram length is
						// not passed on.
						return new WPartPacket(recv_dp.getData());
					}
				}
				else try { buffer.wait(10); } catch (Exception ex) {}
			}
		} catch (Exception ex) {}
		return null;
	}

	void close()
	{
		if (null != socket) try { socket.close(); } catch (Exception ex) {}
		is_closed = true;
	}

	/**
	 * l_recv_object must be a DatagramPacket, such as the one get_rcobj returns.
	 */
	WLayer make_client_layer(Object l_recv_object) throws UnknownHostException { return new WUDPLayer(socket, (DatagramPacket) l_recv_object); }
	Object get_rcobj() { return recv_dp; }

	public SocketAddress getRemoteSocketAddress() { return isa; }
	/**
	 * getHostAddress() gives the address alone, for a host given by name or by address.
	 */
	public String toString() { return "UDP[" + (null == addr ? "" : addr.getHostAddress() + ":") + port + "]"; }

	// work fields
	private final InetAddress addr;
	private final int port;
	private final InetSocketAddress isa;
	private DatagramSocket socket;
	private final byte[] buffer = new byte[WPartPacket.HEADER_SIZE + body_size + 16];
	private DatagramPacket recv_dp;
}
