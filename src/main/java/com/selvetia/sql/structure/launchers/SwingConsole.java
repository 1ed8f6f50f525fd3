/*
 * Shows a Swing window where the user enters a JDBC URL, user and password, then runs the
 * migration on a background thread while status messages stream into a read-only log area.
 * startConsole only schedules the window's construction on the event dispatch thread.
 * createContext reads the text fields, so it only works after initSwing has built them. append is
 * the route from the migration into the log and switches to the event dispatch thread when called
 * from the worker. The Print Logs button writes the log text to a chosen file and asks the desktop
 * to open it.
 */
package com.selvetia.sql.structure.launchers;

import com.selvetia.sql.structure.Launcher;
import com.selvetia.sql.structure.MigrateStucture;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public class SwingConsole extends Launcher {
	/**
	 * These components are created in initSwing on the event dispatch thread and stay null until
	 * it has run.
	 */
	JFrame jf;
	JTextField url;
	JTextField user;
	JPasswordField pass;
	JTextArea log;
	JButton run;
	JButton printLog;

	public SwingConsole(MigrateStucture loadedMs) {
		super(loadedMs);
	}

	@Override
	public MigrateStucture.Context createContext() throws Exception {
		// URL and user are trimmed, but the password is passed exactly as typed.
		Connection c = DriverManager.getConnection(url.getText().trim(), user.getText().trim(),
				new String(pass.getPassword()));
		return new MigrateStucture.Context(c, new MigrateStucture.StatusListener() {

			@Override
			public void printStatus(String status) {
				// Going through append means the log is updated on the event dispatch thread even
				// when the migration reports from its worker thread.
				append(status);
			}
		});
	}

	@Override
	public void startConsole() throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				initSwing();
			}

		});
	}

	private void initSwing() throws HeadlessException {
		jf = new JFrame("Update Structure");
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel controls = new JPanel(new SpringLayout());

		controls.add(new JLabel("URL"));
		url = new JTextField("jdbc:oracle:thin:@localhost:1521:xe");
		controls.add(setSize(url));

		controls.add(new JLabel("User"));
		user = new JTextField("total");
		controls.add(setSize(user));

		controls.add(new JLabel("Password"));
		pass = new JPasswordField("PASSWORD_PLACEHOLDER");
		controls.add(setSize(pass));

		// The 3 by 2 grid matches the six components added above, so each label sits beside its
		// field.
		SpringUtilities.makeGrid(controls, 3, 2, // rows, cols
				10, 10, // initX, initY
				10, 10);// xPad, yPad
		jf.add(controls, BorderLayout.NORTH);
		JPanel bottom = new JPanel();
		JButton exit = new JButton("Exit");
		exit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		run = new JButton("Run");
		run.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Validation stops at the first blank field, reports it and focuses it. Through
				// isNull, whitespace-only text counts as blank.
				if (isNull(url.getText())) {
					JOptionPane.showMessageDialog(jf, "Url  must not be null");
					url.requestFocus();
					return;
				}
				if (isNull(user.getText())) {
					JOptionPane.showMessageDialog(jf, "User  must not be null");
					user.requestFocus();
					return;
				}
				if (isNull(new String(pass.getPassword()))) {
					JOptionPane.showMessageDialog(jf, "Password  must not be null");
					pass.requestFocus();
					return;
				}
				// The buttons stay disabled while the migration runs and are re-enabled in the
				// finally block, whether it succeeds or throws.
				run.setEnabled(false);
				exit.setEnabled(false);
				printLog.setEnabled(false);
				// setText replaces any log left from an earlier run.
				log.setText("Started on " + new Date() + " \n");
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							executeMigration();
						} catch (Exception ex) {
							// A failure is shown in the log as its full stack trace instead of
							// propagating out of the thread.
							append(exception(ex));
						} finally {
							// The buttons are changed on the event dispatch thread, like the log.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									run.setEnabled(true);
									printLog.setEnabled(true);
									exit.setEnabled(true);
								}
							});
							// The Ended line is queued through append after the re-enable task, so
							// both reach the event dispatch thread in that order.
							append("Ended on " + new Date());
						}
					}
				};
				// A separate thread keeps the event dispatch thread free, so the log can repaint
				// while the migration runs.
				new Thread(runnable, "MigratorThread").start();
			}

		});
		bottom.add(run);
		printLog = new JButton("Print Logs");
		printLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());

				jfc.setDialogTitle("Choose a directory to save Logs file: ");
				jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

				int returnValue = jfc.showSaveDialog(jf);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					// Folders are rejected because the log is written to a single file.
					if (jfc.getSelectedFile().isDirectory()) {
						JOptionPane.showMessageDialog(jf, "Selected file must not be a folder");
						return;
					}
					System.out.println("You selected the directory: " + jfc.getSelectedFile());

					String fileLocation = jfc.getSelectedFile().getAbsolutePath();
					System.out.println("path:" + fileLocation);

					File file = jfc.getSelectedFile();
					if (file.exists()) {
						file.delete();
					}

					// The writer sends the whole current log text, including the Started and Ended
					// lines, to the chosen file.
					try (PrintWriter out = new PrintWriter(file)) {
						file.createNewFile();
						out.println(log.getText());
						log.append(" Logs Downloaded in path :" + fileLocation + "\n");
					} catch (Exception e) {
						log.append("\n Exception while downloading Logs :" + e.getMessage() + "\n");
					}

					try {
						// Opens the written file with the system's default handler. A failure here
						// is logged with the same message prefix as a write failure.
						Desktop.getDesktop().browse(file.toURI());
					} catch (Exception ex) {
						log.append("\n Exception while downloading Logs :" + ex.getMessage() + "\n");
					}
				}
			}
		});
		bottom.add(printLog);
		bottom.add(exit);
		jf.add(bottom, BorderLayout.SOUTH);

		// The log is built after the button listeners that use it, which is fine because they only
		// read it when clicked.
		log = new JTextArea();
		log.setEditable(false);
		JScrollPane scroll = new JScrollPane(log, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		jf.add(scroll, BorderLayout.CENTER);
		jf.pack();
		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The size set after pack overrides the packed size, and centring uses it: on a 1920x1080
		// screen the frame's corner lands at (560, 240).
		jf.setSize(new Dimension(800, 600));
		jf.setLocation((dim.width / 2) - (jf.getSize().width / 2), (dim.height / 2) - (jf.getSize().height / 2));
		jf.setVisible(true);
	}

	/**
	 * On a component not yet laid out getHeight returns 0, so the size set here is 200 by 0.
	 */
	JComponent setSize(JComponent jc) {
		Dimension dimension = new Dimension(200, jc.getHeight());
		jc.setSize(dimension);
		jc.setPreferredSize(dimension);
		return jc;
	}

	void append(String str) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				log.append(str + "\n");
				// Moving the caret to the end scrolls the area so the newest line stays visible.
				// Length minus 1 stays in range because the text just appended ends with a
				// newline.
				log.setCaretPosition(log.getDocument().getLength() - 1);
			}
		};
		// Runs inline when already on the event dispatch thread and queues otherwise, so it can be
		// called from the migration thread.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Returns the stack trace, including any causes, as one string.
	 */
	static String exception(Throwable th) {
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Treats null, empty and whitespace-only text as missing.
	 */
	static boolean isNull(String text) {
		return text == null || text.trim().isEmpty();
	}
}
