/*
 * Checks the window that UiTest starts: its title, content, dark look and feel and icon, the theme
 * button, and that the chat scroll pane follows new lines only while its view sits at the end.
 */
package tech.rentefen.dlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

class WindowTest extends UiTest {
	@Test
	void startShowsDarkWindowWithIcon() {
		JFrame frame = Main.getFrame();
		assertTrue(frame.isVisible());
		assertEquals("Discord Lite", frame.getTitle());
		assertSame(window, frame.getContentPane().getComponent(0));
		assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
		// A positive width shows that the frame has an icon image with content.
		assertTrue(new ImageIcon(frame.getIconImage()).getIconWidth() > 0);
	}

	@Test
	void darkModeButtonNamesTheNextMode() throws Exception {
		JButton darkMode = component("darkMode");
		// The button names the mode it switches to, so in the dark start it reads Light Mode.
		assertEquals("Light Mode", darkMode.getText());
		click("darkMode");
		assertInstanceOf(FlatLightLaf.class, UIManager.getLookAndFeel());
		assertEquals("Dark Mode", darkMode.getText());
		click("darkMode");
		assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
		assertEquals("Light Mode", darkMode.getText());
	}

	@Test
	void chatHoldsItsEndUntilScrolledAway() throws Exception {
		JTextArea chat = component("chat");
		JScrollBar bar = ((JScrollPane) component("chatScrollPane")).getVerticalScrollBar();
		// Appended off the event thread, as the connection's reader does.
		for (int i = 0; i < 100; i++) {
			chat.append("line " + i + "\n");
		}
		// A positive value, with value plus visible amount equal to the maximum, means the lines
		// overflow the view and the view was moved to their end.
		await(() -> bar.getValue() > 0 && bar.getValue() + bar.getVisibleAmount() == bar.getMaximum());

		SwingUtilities.invokeAndWait(() -> bar.setValue(0));
		int maximum = bar.getMaximum();
		chat.append("more\n");
		await(() -> bar.getMaximum() > maximum);
		// The content grew while the view was at the top, and the view stays there.
		assertEquals(0, bar.getValue());
	}
}
