package tech.rentefen.dlite;

import java.awt.Taskbar;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Notifier {
	public static void messageReceived(JFrame frame) {
		// Requests attention only while the window is unfocused, where the desktop supports it.
		if(!frame.isFocused() && Taskbar.isTaskbarSupported()
				&& Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
			Taskbar.getTaskbar().requestWindowUserAttention(frame);
		}
	}

	public static void errorPopup(String title, String message) {
		// Modal. It blocks the calling thread until dismissed.
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}
}
