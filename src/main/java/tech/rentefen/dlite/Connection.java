/*
 * Opens a TLS socket to a host:port address using trust anchors loaded from truststore.p12 in the
 * working directory. Both directions use records of one command byte, a payload and a 0x0F
 * terminator. Outgoing records are 1 to join, 3 for a message and 2 to leave, each payload written
 * with println. setComponents must follow construction; it starts a reader thread that turns
 * incoming records into online-list and chat updates.
 */
package tech.rentefen.dlite;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JTextArea;

public class Connection {
	private Socket s;
	private InputStream is;
	private OutputStream os;
	private PrintStream out;
	private String username;
	private JTextArea chat;
	/**
	 * Names are kept as received, line terminators included; getFormattedOnline strips them for
	 * display.
	 */
	private List<String> onlineList = new ArrayList<>();

	public Connection(String username, String address) throws Exception {
		// Exactly one colon is required: "host:9000" gives host and port, while "a:b:c" or a bare
		// host throws.
		String[] addrSplit = address.split(":");
		if (addrSplit.length != 2)
			throw new MalformedURLException("Address not formatted 'ip:port'");

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream tStore = new FileInputStream("./truststore.p12");
		trustStore.load(tStore, "".toCharArray());
		tStore.close();

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), SecureRandom.getInstanceStrong());

		SocketFactory factory = ctx.getSocketFactory();
		s = factory.createSocket(addrSplit[0], Integer.parseInt(addrSplit[1]));

		is = s.getInputStream();
		os = s.getOutputStream();
		out = new PrintStream(os, false, StandardCharsets.UTF_8);

		this.username = username;
		// For username "bob" the join record is 0x01, "bob" plus the line separator, then 0x0F,
		// and println passes its bytes through to os, so the three writes keep their order.
		os.write(1);
		out.println(username);
		os.write(15);
	}

	public void sendMessage(String message) {
		try {
			os.write(3);
			out.println(message);
			os.write(15);
			os.flush();
		} catch (IOException e) {
			Notifier.errorPopup("Error Sending Message", e.getMessage());
		}
	}

	public void setComponents(JTextArea chat, JTextArea online) {
		this.chat = chat;
		new Thread(() -> {
			// Reused and only ever grown; i restarts at zero for each record, so bytes past i are
			// ignored.
			byte[] buf = new byte[1024];
			ChatWriter chatWriter = new ChatWriter();
			try {
				// A read on a socket closed by close() throws, which takes the inner catch and
				// ends the thread.
				while (!s.isClosed()) {
					int cmd;
					try {
						cmd = is.read();
						// -1 is the end of the stream: the server closed the connection.
						if (cmd == -1) throw new EOFException();
					} catch (IOException e) {
						s.close();
						ChatWindow.getInstance().resetConnection(false);
						return;
					}
					int i = 0;

					// read the payload up to the 0x0F terminator or the end of the stream, growing the
					// buffer as needed
					int b = is.read();
					while(b != 0x0F && b != -1) {
						// Doubles when full, so a 1500-byte payload grows the buffer from 1024 to
						// 2048 at its 1025th byte.
						if (i == buf.length) buf = Arrays.copyOf(buf, i * 2);
						buf[i] = (byte) b;
						i++;

						b = is.read();
					}

					// An unknown command byte still has its payload read up to the terminator, and
					// the record is then dropped.
					switch(cmd) {
						case 1:
							addOnlineUser(new String(Arrays.copyOfRange(buf, 0, i), StandardCharsets.UTF_8));
							online.setText(getFormattedOnline());
							break;
						case 2:
							removeOnlineUser(new String(Arrays.copyOfRange(buf, 0, i), StandardCharsets.UTF_8));
							online.setText(getFormattedOnline());
							break;
						case 3:
							byte[] msg = Arrays.copyOfRange(buf, 0, i);
							// OutputStream.write(byte[]) delegates to the three-argument write, so
							// the payload is decoded and flushed to the chat once.
							chatWriter.write(msg);
							break;
						case 4:
							onlineList.clear();
	
							onlineList.add(new String(Arrays.copyOfRange(buf, 0, i), StandardCharsets.UTF_8));
							online.setText(getFormattedOnline());
							break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				Notifier.errorPopup("Error While Closing Connection Thread", e.getMessage());
			}
		}).start();
	}

	public void addOnlineUser(String username) {
		onlineList.add(username);
	}

	public void removeOnlineUser(String username) {
		onlineList.remove(username);
	}

	public String getFormattedOnline() {
		StringBuilder sb = new StringBuilder();
		for (String s : onlineList) {
			sb.append(s.trim().replace("\r", "").replace("\n", ""));
			sb.append("\n");
		}

		// Returns the whole builder, one cleaned name per line with a trailing newline, or an
		// empty string for an empty list.
		return sb.substring(0, sb.length());
	}

	public void close() {
		if (!s.isClosed()) {
			try {
				os.write(2);
				out.println(username);
				os.write(15);
				s.close();
			} catch (IOException e) {
				Notifier.errorPopup("Connection Reset By Server", e.getMessage());
				ChatWindow.getInstance().resetConnection(true);
			}
		}

		ChatWindow.getInstance().resetConnection(false);
	}

	/**
	 * Collects one payload and pushes it to the chat area in a single append. The payload is
	 * decoded as UTF-8.
	 */
	private class ChatWriter extends OutputStream {
		/**
		 * Text gathers here until flush; the array write flushes at once, the single-byte write
		 * does not.
		 */
		String buf = "";

		@Override
		public void write(int b) {
			buf += (char)b;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			buf += new String(b, off, len, StandardCharsets.UTF_8);
			flush();
		}

		@Override
		public void flush() {
			System.out.println(buf);
			chat.append(buf);
			Notifier.messageReceived(Main.getFrame());
			buf = "";
		}
	}
}
