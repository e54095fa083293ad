/*
 * Frame titled with the given reason that shows a MainDialog log on creation and passes appended
 * lines to it.
 */
package Dixie;

class OutputDialog extends CFrame {
	private String whyString;
	private MainDialog outData;

	public void append(String string) {
		outData.append(string);
	}

	public OutputDialog(String why) {
		setTitle(why);
		whyString = why;
		add(outData = new MainDialog());
		pack();
		center();
		show();
		addWindowListener(this);
	}
}
