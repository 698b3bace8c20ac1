package norvodex;

import com.spirit.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the release properties of a ReleaseInfo class, as text or in a window.
 */
public class JReleaseInfoViewer {

	private final ReleaseInfo info;

	/**
	 * The class is instantiated through its no-argument constructor.
	 */
	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {
		info = releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	/**
	 * One row a property: its name and its value.
	 */
	private Object[][] getProperties() {
		return new Object[][] {
			{ "project", info.getProject() },
			{ "version", info.getVersion() },
			{ "buildNumber", info.getBuildNumber() },
			{ "buildRevision", info.getBuildRevision() },
			{ "buildDate", info.getBuildDate() },
			{ "buildTimeStamp", info.getBuildTimeStamp() },
			{ "buildHost", info.getBuildHost() },
			{ "company", info.getCompany() },
			{ "copyright", info.getCopyright() },
			{ "mail", info.getMail() },
			{ "home", info.getHome() } };
	}

	/**
	 * Prints one "name: value" line a property on standard output.
	 */
	public void showText() {
		for (Object[] property : getProperties())
			System.out.println(property[0] + ": " + property[1]);
	}

	/**
	 * Opens a window listing the properties and returns at once; closing it ends the program.
	 */
	public void showInfo() {
		JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JTable table = new JTable(getProperties(), new Object[] { "Property", "Value" });
		table.setEnabled(false);
		frame.getContentPane().add(new JScrollPane(table));
		frame.setSize(480, 260);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
