/*
 * Swing panel for the chat client, with the status and theme button on top, then username, address
 * and connect controls, the chat and online-user areas, and a message field with a send button. A
 * connect click builds a Connection from the two fields, registers it with ConnectionManager and
 * hands it both text areas for its reader thread to fill. The connected flag decides whether the
 * next click opens or closes. The last panel built is kept in a static field so Connection can
 * call resetConnection when the socket goes away.
 */
package tech.rentefen.dlite;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;

import net.miginfocom.swing.MigLayout;

import tech.rentefen.dlite.components.SmartScroller;

public class ChatWindow extends JPanel {
	/**
	 * Assigned at the end of the constructor, so getInstance returns null until a panel exists;
	 * Connection uses it to report disconnects.
	 */
	private static ChatWindow instance;
	/**
	 * True from a successful connect click until a disconnect click or resetConnection, and it
	 * alone picks the branch in connectBtnMouseClicked.
	 */
	private boolean connected = false;
	/**
	 * Starts true to match Main.startUI, which applies the dark theme before the frame is shown.
	 */
	private boolean darkModeBool = true;

	public ChatWindow() {
		initComponents();
		instance = this;
	}

	public static ChatWindow getInstance() {
		return instance;
	}

	/**
	 * Called from Connection when the socket closes; the flag changes only the status wording.
	 */
	public void resetConnection(boolean error) {
		connected = false;
		connStatus.setText(error ? "Disconnected: Socket Reset" : "Disconnected");
		connectBtn.setText("Connect");
	}

	private void connectBtnMouseClicked(MouseEvent e) {
		if (connected) {
			ConnectionManager.closeActiveConnection();
			connStatus.setText("Disconnected");
			connectBtn.setText("Connect");
			connected = false;
		} else {
			Connection conn;
			try {
				// The constructor opens the socket and sends the join record, so a bad address
				// format, a non-numeric port, or a trust store or network failure lands in the
				// catch and leaves the panel disconnected.
				conn = new Connection(username.getText(), connAddr.getText());
				ConnectionManager.setActiveConnection(conn);
			} catch (Exception ex) {
				connStatus.setText("Error: " + ex.getMessage());
				// A red border marks the address field, and connAddrKeyPressed restores the
				// look-and-feel default on the next key.
				connAddr.setBorder(new BorderUIResource(BorderFactory.createLineBorder(Color.RED)));
				return;
			}

			// Cleared before setComponents starts the reader thread, so text from an earlier
			// session is gone before new messages append.
			chat.setText("");
			conn.setComponents(chat, onlineUsers);
			connStatus.setText("Connected");
			connectBtn.setText("Disconnect");
			connected = true;
		}
	}

	private void connAddrKeyPressed(KeyEvent e) {
		connAddr.setBorder(UIManager.getBorder("TextField.border"));
	}

	/**
	 * The field shows the placeholder "Username" while empty and unfocused, and focus clears it
	 * only if that placeholder is still there.
	 */
	private void usernameFocusGained(FocusEvent e) {
		if (username.getText().trim().equals("Username")) {
			username.setText("");
		}
	}

	private void usernameFocusLost(FocusEvent e) {
		if (username.getText().trim().isEmpty()) {
			username.setText("Username");
		}
	}

	private void connAddrFocusGained(FocusEvent e) {
		if (connAddr.getText().trim().equals("Address:Port")) {
			connAddr.setText("");
		}
	}

	private void connAddrFocusLost(FocusEvent e) {
		if (connAddr.getText().trim().isEmpty()) {
			connAddr.setText("Address:Port");
		}
	}

	/**
	 * Does nothing until some connection has been set, and the field is cleared only after the
	 * text is handed over.
	 */
	private void sendBtnMouseClicked(MouseEvent e) {
		Connection conn = ConnectionManager.getActiveConnection();
		if (conn == null) return;
		conn.sendMessage(messageBox.getText().trim());
		messageBox.setText("");
	}

	private void messageBoxKeyPressed(KeyEvent e) {
		// Enter on a blank field is ignored, so the keyboard never sends an empty message.
		if (e.getKeyCode() == KeyEvent.VK_ENTER && !messageBox.getText().trim().isEmpty()) {
			sendBtnMouseClicked(null);
		}
	}

	private void darkModeMouseClicked(MouseEvent e) {
		// The label names the theme the next click switches to, so in dark mode it reads "Light
		// Mode".
		if (darkModeBool) {
			Main.setDarkMode(false);
			darkModeBool = false;
			darkMode.setText("Dark Mode");
		} else {
			Main.setDarkMode(true);
			darkModeBool = true;
			darkMode.setText("Light Mode");
		}
	}

	private void usernameKeyTyped(KeyEvent e) {
		// keyTyped fires before the character is inserted, so at 15 characters the key is still
		// accepted and typing stops at 16.
		if (username.getText().length() > 15) {
			e.consume();
		}
	}

	private void initComponents() {
		connStatus = new JLabel();
		darkMode = new JButton();
		username = new JTextField();
		connAddr = new JTextField();
		connectBtn = new JButton();
		chatScrollPane = new JScrollPane();
		chat = new JTextArea();
		new SmartScroller(chatScrollPane, 1, 1);
		onlineScrollPane = new JScrollPane();
		onlineUsers = new JTextArea();
		messageBox = new JTextField();
		sendBtn = new JButton();

		//======== this ========
		setPreferredSize(new Dimension(720, 480));
		// Columns are 161 px fixed, 298 px taking spare width, and 94 px that never shrinks; only
		// the chat row grows, and the first two rows have zero gaps above them.
		setLayout(new MigLayout(
			"fill,hidemode 3",
			// columns
			"[161,fill]" +
			"[298,grow,fill]" +
			"[94,shrink 0,center]",
			// rows
			"0" +
			"[24,top]" +
			"0" +
			"[24,shrink 0,center]" +
			"[grow]" +
			"[24]"));

		//---- connStatus ----
		connStatus.setText("Disconnected");
		add(connStatus, "cell 0 0 2 1,aligny center,growy 0");

		//---- darkMode ----
		darkMode.setText("Light Mode");
		darkMode.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				darkModeMouseClicked(e);
			}
		});
		add(darkMode, "cell 2 0,growx");

		//---- username ----
		username.setText("Username");
		username.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				usernameFocusGained(e);
			}
			@Override
			public void focusLost(FocusEvent e) {
				usernameFocusLost(e);
			}
		});
		username.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				usernameKeyTyped(e);
			}
		});
		add(username, "cell 0 1,growy");

		//---- connAddr ----
		connAddr.setText("Address:Port");
		connAddr.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				connAddrKeyPressed(e);
			}
		});
		connAddr.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				connAddrFocusGained(e);
			}
			@Override
			public void focusLost(FocusEvent e) {
				connAddrFocusLost(e);
			}
		});
		add(connAddr, "cell 1 1,growy");

		//---- connectBtn ----
		connectBtn.setText("Connect");
		connectBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		connectBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				connectBtnMouseClicked(e);
			}
		});
		add(connectBtn, "cell 2 1,grow");

		//======== chatScrollPane ========
		{
			chatScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			chatScrollPane.setAutoscrolls(true);

			//---- chat ----
			chat.setEditable(false);
			chat.setFont(new Font("Tahoma", Font.PLAIN, 11));
			chat.setLineWrap(true);
			chatScrollPane.setViewportView(chat);
		}
		// The chat spans both left columns of the growing row, and the online list sits beside it
		// in column 2.
		add(chatScrollPane, "cell 0 2 2 1,grow");

		//======== onlineScrollPane ========
		{
			onlineScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			onlineScrollPane.setAutoscrolls(true);

			//---- onlineUsers ----
			onlineUsers.setEditable(false);
			onlineScrollPane.setViewportView(onlineUsers);
		}
		add(onlineScrollPane, "cell 2 2,grow");

		//---- messageBox ----
		messageBox.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				messageBoxKeyPressed(e);
			}
		});
		add(messageBox, "cell 0 3 2 1,growy");

		//---- sendBtn ----
		sendBtn.setText("Send");
		sendBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		sendBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				sendBtnMouseClicked(e);
			}
		});
		add(sendBtn, "cell 2 3,grow");
	}

	private JLabel connStatus;
	private JButton darkMode;
	private JTextField username;
	private JTextField connAddr;
	private JButton connectBtn;
	private JScrollPane chatScrollPane;
	private JTextArea chat;
	private JScrollPane onlineScrollPane;
	private JTextArea onlineUsers;
	private JTextField messageBox;
	private JButton sendBtn;
}
