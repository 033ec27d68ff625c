/*
 * Runs the chat server from stubs/ChatServer.java in a separate JVM on a free localhost port for
 * each test, and drives the client window against it through UiTest's helpers. JUnit runs UiTest's
 * startUI before startServer, and stopServer before closeUI, so each test gets a fresh window and
 * a fresh server. The tests connect as alice and sometimes add a second Connection as bob. They
 * check the status label, the button text, the chat area and the online list, using await for
 * replies that arrive on other threads.
 */
package tech.rentefen.dlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The chat jobs through the window, against the server stand-in in stubs/.
 */
class ChatTest extends UiTest {
	private Process server;
	private String address;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port. The socket closes at the end of the block so
		// the server process can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			address = "localhost:" + free.getLocalPort();
		}
		// substring(10) drops the 10 characters of "localhost:", so "localhost:54321" passes 54321
		// as the server's port argument.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java",
				address.substring(10)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its Listening line after binding, so no test connects
		// before the port accepts connections.
		while (!out.readLine().startsWith("Listening")) {
			// keytool's output on the first start
		}
	}

	@AfterEach
	void stopServer() throws Exception {
		// serverStopEndsTheConnection calls this before JUnit does. On a process that has already
		// ended, destroy has no effect and waitFor returns at once.
		server.destroy();
		server.waitFor();
	}

	private void connect(String name) throws Exception {
		type("username", name);
		type("connAddr", address);
		click("connectBtn");
		JTextArea online = component("onlineUsers");
		// The server answers a join first with the newcomer's own name, so a list starting with
		// that name shows the join was handled.
		await(() -> online.getText().startsWith(name + "\n"));
	}

	@Test
	void connect() throws Exception {
		connect("alice");
		assertEquals("Connected", ((JLabel) component("connStatus")).getText());
		assertEquals("Disconnect", ((JButton) component("connectBtn")).getText());
	}

	@Test
	void addressWithoutPortIsMarked() throws Exception {
		JTextField connAddr = component("connAddr");
		type("connAddr", "localhost");
		click("connectBtn");
		assertEquals("Error: Address not formatted 'ip:port'", ((JLabel) component("connStatus")).getText());
		// The field's border differs from the look and feel's default while the error stands, and
		// a key press in the field restores it.
		assertNotEquals(UIManager.getBorder("TextField.border"), connAddr.getBorder());
		key(connAddr, KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 'a');
		assertEquals(UIManager.getBorder("TextField.border"), connAddr.getBorder());
	}

	@Test
	void send() throws Exception {
		connect("alice");
		JTextField messageBox = component("messageBox");
		JTextArea chat = component("chat");
		type("messageBox", "hello");
		key(messageBox, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
		await(() -> chat.getText().equals("alice: hello\n"));

		// Enter on a blank box sends nothing; the Send button sends what is there.
		type("messageBox", " ");
		key(messageBox, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
		type("messageBox", "again");
		click("sendBtn");
		await(() -> chat.getText().equals("alice: hello\nalice: again\n"));
	}

	@Test
	void othersMessagesArriveWhole() throws Exception {
		connect("alice");
		JTextArea chat = component("chat");
		Connection bob = new Connection("bob", address);
		// Messages that arrive while the window is unfocused, past 1023 bytes and with letters
		// outside ASCII.
		JFrame other = new JFrame();
		SwingUtilities.invokeAndWait(() -> other.setVisible(true));
		// Showing another frame takes the focus from the chat window; waiting here makes sure it
		// has moved before bob sends.
		await(() -> !Main.getFrame().isFocused());
		// "café " is 6 bytes in UTF-8 because é takes two, so the text is 2006 bytes. The short
		// message sent right after it checks that the two frames come apart correctly.
		String text = "café " + "x".repeat(2000);
		bob.sendMessage(text);
		bob.sendMessage("after");
		await(() -> chat.getText().equals("bob: " + text + "\nbob: after\n"));
		assertEquals("alice\nbob\n", ((JTextArea) component("onlineUsers")).getText());
		SwingUtilities.invokeAndWait(other::dispose);
		bob.close();
	}

	@Test
	void onlineListFollowsJoinsAndLeaves() throws Exception {
		connect("alice");
		JTextArea online = component("onlineUsers");
		Connection bob = new Connection("bob", address);
		await(() -> online.getText().equals("alice\nbob\n"));
		bob.close();
		await(() -> online.getText().equals("alice\n"));
	}

	@Test
	void disconnect() throws Exception {
		Connection bob = new Connection("bob", address);
		JTextArea bobOnline = new JTextArea();
		// bobOnline is where this test reads bob's online list.
		bob.setComponents(new JTextArea(), bobOnline);
		connect("alice");
		// Bob joined first, so his list holds his own name and then alice's.
		await(() -> bobOnline.getText().equals("bob\nalice\n"));

		// While connected, the button reads Disconnect, so this click leaves.
		click("connectBtn");
		assertEquals("Disconnected", ((JLabel) component("connStatus")).getText());
		assertEquals("Connect", ((JButton) component("connectBtn")).getText());
		await(() -> bobOnline.getText().equals("bob\n"));
		bob.close();
	}

	@Test
	void serverStopEndsTheConnection() throws Exception {
		connect("alice");
		// Reads the private field s of the active Connection, to check afterwards that the client
		// closed its socket once the server went away.
		Field field = Connection.class.getDeclaredField("s");
		field.setAccessible(true);
		Socket socket = (Socket) field.get(ConnectionManager.getActiveConnection());
		stopServer();
		JLabel connStatus = component("connStatus");
		await(() -> connStatus.getText().equals("Disconnected"));
		assertEquals("Connect", ((JButton) component("connectBtn")).getText());
		assertTrue(socket.isClosed());
	}
}
