package com.quavatec.browser;

import com.quavatec.xml.gui.XContainer;

import java.awt.GridLayout;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the user for name and password when a server wants them, in a modal dialog over
 * the browser's window showing the host and the server's prompt.
 */
public class AuthListener extends Authenticator {

  /**
   * This is the parent of the dialog, so the dialog shows over the browser's window.
   */
  private XContainer container;

  public AuthListener(XContainer container) {
    this.container = container;
  }

  /**
   * @return the name and password entered, or null when the user cancels.
   */
  protected PasswordAuthentication getPasswordAuthentication() {
    JTextField name = new JTextField(16);
    JPasswordField password = new JPasswordField(16);
    // Zero rows with one column lets any number of rows stack vertically.
    JPanel panel = new JPanel(new GridLayout(0, 1));
    panel.add(new JLabel(getRequestingHost() + ": " + getRequestingPrompt()));
    panel.add(new JLabel("Name:"));
    panel.add(name);
    panel.add(new JLabel("Password:"));
    panel.add(password);

    // The dialog is modal, so the thread asking for authentication waits here until the user
    // answers.
    int answer = JOptionPane.showConfirmDialog(container, panel, "Authentication required",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    // Cancel and closing the dialog both give null, which refuses the request.
    if (answer != JOptionPane.OK_OPTION) {
      return null;
    }
    return new PasswordAuthentication(name.getText(), password.getPassword());
  }
}
