/*
 * Runs scripts against a GameServer started in the same JVM, then checks what each transport kind
 * sent and received and that closed transports leave no connections open. A throwaway proxy checks
 * that cut-short HTTP replies make connect fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NetworkTest extends Harness {
	private static boolean serving;

	/** The stand-in game server on the ports that the scripts and stubs/local.jad name. */
	static synchronized void serve() throws Exception {
		// the host's HTTP client keeps no idle sockets, so that the server sees which connections
		// the transports leave open
		System.setProperty("http.keepAlive", "false");
		// The server starts once, on ports 17001 and 17080; every call then points HttpTransport
		// back at 17080.
		if (!serving)
			GameServer.main(new String[] { "17001", "17080" });
		serving = true;
		start();
		HttpTransport.serverAddress = "127.0.0.1:17080";
	}

	@Test
	public void sendsAndReceivesOnEachTransport() throws Exception {
		serve();
		run("network");
		for (int id = 0; id < 5; id++) {
			assertEquals("2", text("session " + id));
			assertEquals("one " + id, text("first " + id));
			assertEquals("two " + id, text("second " + id));
		}
		// each close releases the transport's connections
		await(() -> GameServer.open.get() == 0, 2000);
		// and an HTTP transport closes each request's connection
		HttpTransport http = (HttpTransport) Transport.create(2);
		http.connect("127.0.0.1", 17080);
		await(() -> http.running);
		http.close();
		await(() -> !http.running);
		try {
			// getResponseCode must throw on the connection that close() shut down; getting a reply
			// means it was left open.
			http.connection.getResponseCode();
			fail("the last connection is open");
		} catch (IOException closed) {
		}
	}

	@Test
	public void failsToConnectWhereNothingListens() throws Exception {
		serve();
		run("refused");
		assertEquals("0", text("session"));
		assertEquals("0", text("written"));
	}

	@Test
	public void failsToConnectWhenTheProxyEndsItsReplyEarly() throws Exception {
		serve();
		// the first reply ends inside the headers, the second inside a chunk size
		String[] replies = { "HTTP/1.1 200 OK\r\n", "HTTP/1.1 200 OK\r\n\r\n1" };
		try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				for (String reply : replies) {
					// Each reply goes to one accepted connection: the request headers are read up
					// to the blank line, the cut reply is written, and the socket closes.
					try (Socket socket = proxy.accept()) {
						InputStream in = new BufferedInputStream(socket.getInputStream());
						while (!GameServer.readLine(in).isEmpty()) {
						}
						socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			HttpTransport.serverAddress = "127.0.0.1:" + proxy.getLocalPort();
			run("cutshort");
		} finally {
			// Restores the server address even if the script fails, so later tests reach
			// GameServer again.
			HttpTransport.serverAddress = "127.0.0.1:17080";
		}
		// 0 for both means connect failed in each case.
		assertEquals("0", text("headers"));
		assertEquals("0", text("chunk"));
	}
}
