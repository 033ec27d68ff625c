/*
 * Starts the client by building the ChatWindow, wrapping it in the frame kept statically for
 * notifications, applying the dark FlatLaf theme and showing the window. setDarkMode swaps the
 * global look and feel and refreshes the frame's component tree.
 */
package tech.rentefen.dlite;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Main {
	/**
	 * The same two instances are reused on every theme switch.
	 */
	private static final FlatDarkLaf DARK_LAF = new FlatDarkLaf();
	private static final FlatLightLaf LIGHT_LAF = new FlatLightLaf();

	private static JFrame frame;

	public static void main(String[] args) {
		startUI();
	}

	public static void startUI() {
		ChatWindow window = new ChatWindow();
		frame = new JFrame();
		frame.add(window);

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setTitle("Discord Lite");
		frame.setIconImage(Toolkit.getDefaultToolkit().createImage(Main.class.getResource("/icon.png")));
		frame.setLocationRelativeTo(null);

		window.requestFocus();
		// Runs after frame is assigned because setDarkMode refreshes the frame's component tree.
		setDarkMode(true);
		frame.setVisible(true);
	}

	public static JFrame getFrame() {
		return frame;
	}

	public static void setDarkMode(boolean darkMode) {
		try {
			if (darkMode) {
				UIManager.setLookAndFeel(DARK_LAF);
			} else {
				UIManager.setLookAndFeel(LIGHT_LAF);
			}

			SwingUtilities.updateComponentTreeUI(frame);
		} catch (UnsupportedLookAndFeelException e) {
			Notifier.errorPopup("Error Setting Look and Feel", e.getMessage());
		}
	}
}
