/*
 * Starts the client UI for each test and waits for its frame to take the focus. It then works the
 * controls by reading ChatWindow's private fields by name and dispatching mouse and key events to
 * them on the event thread. closeUI disposes the frame afterwards.
 */
package tech.rentefen.dlite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the client as Main does and drives its controls by sending events to them.
 */
abstract class UiTest {
	ChatWindow window;

	@BeforeEach
	void startUI() throws Exception {
		Main.startUI();
		window = ChatWindow.getInstance();
		// Typing into a field needs the window to have the focus.
		await(() -> Main.getFrame().isFocused());
	}

	@AfterEach
	void closeUI() throws Exception {
		SwingUtilities.invokeAndWait(Main.getFrame()::dispose);
	}

	@SuppressWarnings("unchecked")
	<T> T component(String name) throws Exception {
		Field field = ChatWindow.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	void click(String button) throws Exception {
		JComponent c = component(button);
		// dispatchEvent runs the listeners directly, so the click has been handled when
		// invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	void type(String field, String text) throws Exception {
		JTextField f = component(field);
		SwingUtilities.invokeAndWait(f::requestFocusInWindow);
		await(f::isFocusOwner);
		for (char c : text.toCharArray()) {
			key(f, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
		}
	}

	void key(JComponent c, int id, int keyCode, char keyChar) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0,
				keyCode, keyChar)));
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Checks every 50 ms for up to 10 seconds, then fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
		// The empty task waits until events already queued on the event thread have run.
		SwingUtilities.invokeAndWait(() -> {});
	}
}
