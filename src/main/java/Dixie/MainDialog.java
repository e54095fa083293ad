/*
 * AWT panel holding one text area used as a log: lines are appended, the text cleared, or the area
 * hidden and shown, each through a method synchronized on the panel.
 */
package Dixie;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.TextArea;

class MainDialog extends Panel {
	private TextArea msgBodyArea;
	private int nRows;
	private boolean stop;

	public synchronized void clearLog() {
		msgBodyArea.setText("");
	}

	public synchronized void append(String text) {
		msgBodyArea.append(new StringBuffer().append(text).append('\n').toString());
	}

	public synchronized void showStatus(boolean stat) {
		msgBodyArea.setVisible(stat);
	}

	private final void initFields() {
		stop = false;
	}

	public MainDialog() {
		Panel p;
		BorderLayout formbl;
		BorderLayout pbl;
		initFields();
		setLayout(formbl = new BorderLayout());
		p = new Panel();
		p.setLayout(pbl = new BorderLayout());
		pbl.setVgap(3);
		formbl.setVgap(2);
		formbl.setHgap(2);
		msgBodyArea = new TextArea();
		p.add(msgBodyArea, "Center");
		add(p);
		nRows = 1;
		// One row sets only the preferred height; the BorderLayout center stretches the area to
		// fill the panel.
		msgBodyArea.setRows(nRows);
	}
}
