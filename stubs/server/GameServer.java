// Stand-in for the game server, which is not part of this project: it serves the MIDlet's
// transports on loopback, answering from what it receives.
//   java stubs/server/GameServer.java SOCKET_PORT HTTP_PORT
// Socket port: frames (an int length, then the bytes); each non-empty frame is sent back, and a
// zero length is answered with a zero length.
// HTTP port (direct, and as the proxy that X-Online-Host names): GET requests whose WANPAI-DATA
// header holds the payload, each byte as the letters 'A' + high nibble and 'A' + low nibble. The
// payload is an int session id, an int opcode and frames ended by 0. Opcode 64206 (open) is
// answered with a new session id, any other with the request's frames, ended by 0.
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
	private static final int OPEN = 64206;
	private static final AtomicInteger sessions = new AtomicInteger(1000);
	/** The connections that the clients have not yet closed. */
	static final AtomicInteger open = new AtomicInteger();

	interface Handler {
		void serve(Socket socket) throws IOException;
	}

	public static void main(String[] args) throws IOException {
		listen(Integer.parseInt(args[0]), GameServer::serveFrames);
		listen(Integer.parseInt(args[1]), GameServer::serveHttp);
		System.out.println("game server on 127.0.0.1 ports " + args[0] + " and " + args[1]);
	}

	static void listen(int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					open.incrementAndGet();
					Thread connection = new Thread(() -> {
						try (Socket s = socket) {
							handler.serve(s);
						} catch (IOException closed) {
						} finally {
							open.decrementAndGet();
						}
					});
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.start();
	}

	static void serveFrames(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		while (true) {
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			out.writeInt(frame.length);
			out.write(frame);
			out.flush();
		}
	}

	static void serveHttp(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		while (true) {
			String encoded = null;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("WANPAI-DATA"))
					encoded = line.substring(colon + 1).trim();
			}
			byte[] body = answer(decode(encoded == null ? "" : encoded));
			String head = "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new EOFException();
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	static byte[] decode(String encoded) {
		byte[] payload = new byte[encoded.length() / 2];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) ((encoded.charAt(2 * i) - 'A') << 4 | (encoded.charAt(2 * i + 1) - 'A'));
		return payload;
	}

	static byte[] answer(byte[] payload) throws IOException {
		DataInputStream request = new DataInputStream(new ByteArrayInputStream(payload));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream reply = new DataOutputStream(bytes);
		request.readInt(); // the session id
		if (request.readInt() == OPEN) {
			reply.writeInt(sessions.incrementAndGet());
		} else {
			for (int length = request.readInt(); length != 0; length = request.readInt()) {
				byte[] frame = new byte[length];
				request.readFully(frame);
				reply.writeInt(length);
				reply.write(frame);
			}
			reply.writeInt(0);
		}
		return bytes.toByteArray();
	}
}
