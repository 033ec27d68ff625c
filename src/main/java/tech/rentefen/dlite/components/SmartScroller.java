package tech.rentefen.dlite.components;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Smart Scroller.
 * Holds a scroll pane at one end of its content while the content grows, so new text stays in
 * view. Once the reader scrolls away from that end, the view is left where it is.
 */
public class SmartScroller {
	private final JScrollBar scrollBar;
	/**
	 * True holds the end of the content, false its start.
	 */
	private final boolean holdEnd;
	private boolean held = true;
	private int maximum;

	/**
	 * @param scrollPane Scroll pane to hold.
	 * @param scrollDirection 0 for the horizontal scroll bar, 1 for the vertical one.
	 * @param viewportPosition 0 to hold the start of the content, 1 to hold its end.
	 */
	public SmartScroller(JScrollPane scrollPane, int scrollDirection, int viewportPosition) {
		scrollBar = scrollDirection == 1 ? scrollPane.getVerticalScrollBar() : scrollPane.getHorizontalScrollBar();
		holdEnd = viewportPosition == 1;
		scrollBar.getModel().addChangeListener(e -> hold());
	}

	private void hold() {
		BoundedRangeModel model = scrollBar.getModel();
		// The content changed size: go back to the held end if the view was there before.
		if (model.getMaximum() != maximum && held) {
			maximum = model.getMaximum();
			model.setValue(holdEnd ? maximum - model.getExtent() : model.getMinimum());
			return;
		}

		maximum = model.getMaximum();
		held = holdEnd ? model.getValue() + model.getExtent() >= maximum : model.getValue() == model.getMinimum();
	}
}
