/*
 * Runs AppReleaseInfo.main in text mode ("-t"), capturing standard output, and with no arguments,
 * finding its window by title. Both tests check for eleven release properties.
 */
package norvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

public class AppReleaseInfoTest {

	@Test
	public void textListsEveryReleaseProperty() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer and restored in finally, even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString();
		// trim drops the final line break, so the 11 parts are the 11 property lines.
		assertEquals(11, text.trim().split("\n").length);
		assertTrue(text, text.contains("project: NorvoDex"));
		assertTrue(text, text.contains("version: TS-3.2.0"));
		assertTrue(text, text.contains("buildNumber: 99"));
		assertTrue(text, text.contains("company: Example Vendor Ltd."));
	}

	@Test
	public void windowListsTheReleaseProperties() throws Exception {
		AppReleaseInfo.main(new String[0]);
		JFrame window = null;
		// getFrames also returns disposed frames, so isShowing picks the live window.
		for (Frame frame : Frame.getFrames())
			if ("NorvoDex TS-3.2.0".equals(frame.getTitle()) && frame.isShowing())
				window = (JFrame) frame;
		assertNotNull("no window showing", window);
		try {
			JTable table = (JTable) ((JScrollPane) window.getContentPane().getComponent(0)).getViewport().getView();
			assertEquals(11, table.getRowCount());
			assertEquals("NorvoDex", table.getValueAt(0, 1));
			assertEquals("TS-3.2.0", table.getValueAt(1, 1));
		} finally {
			// dispose releases the window without a close event.
			window.dispose();
		}
	}
}
