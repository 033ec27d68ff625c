/*
 * Stand-in for the chat server, which is not part of this project. A small working replacement
 * written from the client's Connection alone: it relays joins, leaves and messages between the
 * clients connected to it over TLS on localhost.
 *
 * Start it from the project root: java stubs/ChatServer.java PORT
 * On its first start it makes a self-signed key pair for localhost (server.p12) with the JDK's
 * keytool; each start writes the matching truststore.p12 that the client loads from its working
 * directory.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {
	private static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Joined clients and their names, in the order they joined. Every send holds its lock.
	 */
	private static final Map<Socket, String> users = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		if (!new File("server.p12").exists()) {
			makeKeyPair();
		}

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("server.p12")) {
			keys.load(in, PASSWORD);
		}
		// The client loads its truststore with an empty password.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("server", keys.getCertificate("server"));
		try (OutputStream out = new FileOutputStream("truststore.p12")) {
			trust.store(out, new char[0]);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		ServerSocket server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Listening on localhost:" + port);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	private static void makeKeyPair() throws Exception {
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "3650", "-keystore", "server.p12", "-storepass", new String(PASSWORD))
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
	}

	/**
	 * Reads one client's frames until its connection ends.
	 */
	private static void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			int cmd;
			while ((cmd = in.read()) != -1) {
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1 && b != 0x0F) {
					payload.write(b);
				}
				String text = payload.toString(StandardCharsets.UTF_8).trim();

				synchronized (users) {
					switch (cmd) {
						case 1:
							// The newcomer's list is cleared down to its own name, then filled.
							send(s, 4, text);
							for (Map.Entry<Socket, String> user : users.entrySet()) {
								send(s, 1, user.getValue());
								send(user.getKey(), 1, text);
							}
							users.put(s, text);
							break;
						case 2:
							leave(s);
							break;
						case 3:
							// The sender gets its own message back too.
							for (Socket user : users.keySet()) {
								send(user, 3, users.get(s) + ": " + text);
							}
							break;
					}
				}
			}
		} catch (IOException e) {
			// The connection ended without a leave frame.
		}

		synchronized (users) {
			leave(s);
		}
	}

	private static void leave(Socket s) {
		String name = users.remove(s);
		if (name != null) {
			for (Socket user : users.keySet()) {
				send(user, 2, name);
			}
		}
	}

	/**
	 * Writes one frame: the command byte, the text with a line ending, then 0x0F. A client that
	 * can't be written to is left to its own reader to drop.
	 */
	private static void send(Socket s, int cmd, String text) {
		try {
			OutputStream out = s.getOutputStream();
			out.write(cmd);
			out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
			out.write(0x0F);
			out.flush();
		} catch (IOException e) {
			// Dropped when its reader ends.
		}
	}
}
