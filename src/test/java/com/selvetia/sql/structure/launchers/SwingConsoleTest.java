/*
 * Tests the Swing console by clicking its buttons from the test thread and polling for the
 * results. waitFor is the one timing tool: dialog() uses it to find the modal dialog that a click
 * opens, and the helpers then read or approve that dialog on the event thread. Each test opens a
 * fresh console, and the dispose after each test stops windows from piling up. Clicks that open a
 * modal dialog are queued with invokeLater, because an invokeAndWait would block until the dialog
 * closes.
 */
package com.selvetia.sql.structure.launchers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvetia.sql.structure.MigrateStucture;
import com.selvetia.sql.stucture.ERPMigrateStucture;
import com.selvetia.sql.stucture.ERPMigrateStuctureTest;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window under a display (Xvfb in .ci/run).
 */
public class SwingConsoleTest {
	SwingConsole console;

	void open(MigrateStucture ms) throws Exception {
		console = new SwingConsole(ms);
		console.startConsole();
		// The frame may not exist yet when startConsole returns, so the check allows jf to be
		// null.
		waitFor(() -> console.jf != null && console.jf.isShowing());
	}

	@AfterEach
	void close() {
		console.jf.dispose();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// The loop polls up to 600 times at 100 ms, about a minute. The last assertTrue then fails
		// the test if the condition still does not hold.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The modal dialog that is open now. */
	static JDialog dialog() throws Exception {
		// A one-element array lets the lambda store the dialog it finds. If more than one dialog
		// is showing, the last one in getWindows order is kept.
		JDialog[] open = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					open[0] = (JDialog) w;
				}
			}
			return open[0] != null;
		});
		return open[0];
	}

	/** Reads the open message dialog and closes it. */
	static Object closeMessage() throws Exception {
		JDialog message = dialog();
		// This relies on the JOptionPane being the first component of the dialog's content pane.
		Object text = ((JOptionPane) message.getContentPane().getComponent(0)).getMessage();
		SwingUtilities.invokeAndWait(message::dispose);
		return text;
	}

	/** Clicks Print Logs and picks the file in its chooser. */
	void printLogsTo(File chosen) throws Exception {
		// invokeLater is used because the click opens a modal chooser. invokeAndWait would not
		// return until that chooser was closed, and the test thread would hang.
		SwingUtilities.invokeLater(console.printLog::doClick);
		JFileChooser chooser = (JFileChooser) dialog().getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
	}

	void runAndWait() throws Exception {
		// This click opens no modal dialog, so waiting on it is fine. The run finishes in the
		// background, so the wait is for both the end line and the button being enabled again.
		SwingUtilities.invokeAndWait(console.run::doClick);
		waitFor(() -> console.log.getText().contains("Ended on") && console.run.isEnabled());
	}

	@Test
	public void runChecksFieldsThenLogsMigration() throws Exception {
		open(new ERPMigrateStucture());
		JTextField[] fields = { console.url, console.user, console.pass };
		String[] names = { "Url", "User", "Password" };
		// Each field in turn is blanked to a single space. The expected message has two spaces,
		// for example "Url  must not be null". After the message is closed, focus must go back to
		// that field before its text is restored.
		for (int i = 0; i < fields.length; i++) {
			String text = fields[i].getText();
			fields[i].setText(" ");
			SwingUtilities.invokeLater(console.run::doClick);
			assertEquals(names[i] + "  must not be null", closeMessage());
			waitFor(fields[i]::isFocusOwner);
			fields[i].setText(text);
		}
		ERPMigrateStuctureTest.resetPostgres();
		console.url.setText(ERPMigrateStuctureTest.PG_URL);
		console.pass.setText("total");
		runAndWait();
		String log = console.log.getText();
		assertTrue(log.startsWith("Started on") && log.contains("Running line 3: CREATE TABLE TOTAL.FIRME"), log);
		// A wrong password ends the run with the exception's class name in the log, rather than
		// throwing into the test.
		console.pass.setText("wrong");
		runAndWait();
		assertTrue(console.log.getText().contains("org.postgresql.util.PSQLException"), console.log.getText());
	}

	@Test
	public void printLogsWritesChosenFileOnly(@TempDir File dir) throws Exception {
		open(new ERPMigrateStucture());
		console.log.setText("a line\n");
		File file = new File(dir, "logs.txt");
		printLogsTo(dir);
		assertEquals("Selected file must not be a folder", closeMessage());
		printLogsTo(file);
		waitFor(() -> console.log.getText().contains("Logs Downloaded in path :" + file.getAbsolutePath()));
		// The saved file holds the log text plus one more newline.
		assertEquals("a line\n\n", Files.readString(file.toPath()));
	}

	@Test
	public void testMigratorStreamsItsLines() throws Exception {
		open(new TestMigrator());
		console.url.setText("jdbc:h2:mem:test");
		runAndWait();
		String[] lines = console.log.getText().split("\n");
		// Every line the migrator sends must reach the log before the run ends: 1005 lines in all,
		// with "File 999" at index 1003, just before the last line.
		assertEquals(1005, lines.length);
		assertEquals("File 999", lines[1003]);
	}
}
