/*
 * Exercises the library end to end on loopback UDP port 52770. A server thread accepts connections
 * and gives each one a Receiver, while main connects a compressing client and writes 16384 random
 * printable bytes. Main then reads until a read times out after some text has arrived, prints the
 * answer and closes both sockets. Each Receiver gathers text until a timeout or a non-positive
 * read, prints it and answers with a fixed string.
 */
package ru.p5277.wnet.tests;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import ru.p5277.wnet.WServerSocket;
import ru.p5277.wnet.WSocket;
import ru.p5277.wnet.WUDPLayer;

class WTest
{
	public static void main(String[] args) throws Exception
	{
		Thread server = new Thread(new Runnable()
			{
			public void run ()
			{
				try
				{
					// Kept in a static field so main can close it, which ends the accept loop.
					server_socket = new WServerSocket(new WUDPLayer(52770));
					while (!server_socket.is_closed()) (new Receiver(server_socket.accept())).start();
				} catch (IOException ex) { if (null == server_socket || !server_socket.is_closed()) ex.printStackTrace(); }
			}});
		server.start();
		WUDPLayer layer = new WUDPLayer("127.0.0.1", 52770);
		WSocket client_socket = new WSocket(layer, true);
		// A 500 ms timeout lets the read loops below end a round on SocketTimeoutException.
		client_socket.set_so_timeout(500);
		byte[] data = new byte[16384];
		Random rnd = new Random();
		for (int offset = 0; offset < data.length; offset++)
			data[offset] = (byte)(32 + rnd.nextInt(127-32));
		client_socket.getOutputStream().write(data);
		client_socket.getOutputStream().flush();
		StringBuilder sb = new StringBuilder();
		byte[] buffer = new byte[16384];
		// After a timeout with nothing received yet, the outer loop starts reading again.
		for (;;)
		try
		{
			for (;;)
			{
				int size = client_socket.getInputStream().read(buffer);
				if (0 < size) sb.append(new String(buffer, 0, size));
			}
		} catch (SocketTimeoutException ex)
		{
			// keep waiting until the answer has arrived
			if (0 != sb.length())
			{
				System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " test, client, got:" + sb.toString());
				sb.delete(0, sb.length());
				System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " test, client, close");
				client_socket.close();
				server_socket.close();
				return;
			}
		}
	}

	static class Receiver extends Thread
	{
		public Receiver(WSocket l_socket) { socket = l_socket; socket.set_so_timeout(500); }

		public void run()
		{
			try
			{
				// Each pass gathers one burst of text and answers it, until the socket closes.
				while (null != socket && !socket.is_closed())
				{
					StringBuilder sb = new StringBuilder();
					byte[] buffer = new byte[16384];
					for (;;)
					{
						if (socket.is_closed()) break;
						try
						{
							int size = socket.getInputStream().read(buffer);
							if (0 < size) sb.append(new String(buffer, 0, size));
								else break;
						} catch (SocketTimeoutException ex) { break; }
					}
					if (0 != sb.length())
					{
						System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " test, server, got:" + sb.toString());
						socket.getOutputStream().write("sam takoy!".getBytes("UTF-8"));
						socket.getOutputStream().flush();
					}
				}
			} catch (Exception ex) { System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " test, server, ex:" + ex.getMessage()); }
		}
		private WSocket socket;
	}

	private static WServerSocket server_socket;
}
