/*
 * Builds a Swing browser window around an XContainer, with navigation buttons, an address field,
 * the page view and a status label. main schedules open on the event thread. In open, the buttons
 * call the container's navigation methods and the address field calls go. A document listener
 * copies the page title and base URL back into the frame and the address field.
 */
package com.quavatec.examples;

import com.quavatec.xml.gui.XContainer;
import com.quavatec.xml.gui.event.DocEvent;
import com.quavatec.xml.gui.event.DocListener;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A small browser window: the caller of XContainer that the library is written for.
 * Usage: SimpleBrowser [URL or file path]
 */
public class SimpleBrowser {

	public static void main(final String[] args) {
		// Swing components are built and changed on the event dispatch thread, so all of open runs
		// there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				open(args.length > 0 ? args[0] : null);
			}
		});
	}

	static void open(String page) {
		final JFrame frame = new JFrame("SimpleBrowser");
		final XContainer browser = new XContainer();
		final JTextField address = new JTextField();
		JLabel status = new JLabel(" ");
		browser.setStatusLabel(status);
		browser.setDefaultStatus(" ");

		JPanel buttons = new JPanel();
		String[] names = { "Back", "Forward", "Reload", "Stop" };
		for (int i = 0; i < names.length; i++) {
			// The lambda needs an effectively final copy of i; index 3 ("Stop") falls to the
			// default branch.
			final int which = i;
			JButton button = new JButton(names[i]);
			button.addActionListener(e -> {
				switch (which) {
					case 0: browser.moveBackward(); break;
					case 1: browser.moveForward(); break;
					case 2: browser.reload(); break;
					default: browser.stopLoading();
				}
			});
			buttons.add(button);
		}
		address.addActionListener(e -> go(browser, address.getText()));

		browser.addDocListener(new DocListener() {
			public void handleDocumentEvent(DocEvent e) {
				// Only events of type 1 update the title and address; a page without a title
				// resets the frame title to "SimpleBrowser".
				if (e.getType() == 1) {
					String title = browser.getTitle();
					frame.setTitle(title == null ? "SimpleBrowser" : title);
					URL url = browser.getBaseURL();
					if (url != null)
						address.setText(url.toString());
				}
			}
		});

		JPanel top = new JPanel(new BorderLayout());
		top.add(buttons, BorderLayout.WEST);
		top.add(address, BorderLayout.CENTER);
		frame.getContentPane().add(top, BorderLayout.NORTH);
		frame.getContentPane().add(browser, BorderLayout.CENTER);
		frame.getContentPane().add(status, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(900, 700);
		frame.setVisible(true);
		// The first page loads only after the frame is shown, so the error dialog in go has a
		// visible parent.
		if (page != null)
			go(browser, page);
	}

	/**
	 * Loads a URL, or a plain file path as a file: URL.
	 */
	static void go(XContainer browser, String location) {
		try {
			URL url = location.indexOf(':') > 1 ? new URL(location)
					: new File(location).getAbsoluteFile().toURI().toURL();
			browser.setPage(url);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(browser, "Cannot open " + location + ": " + ex);
		}
	}
}
