package com.zallador.tamino.api.dom2.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * This dialog lets the user enter (or select) her user name to access a collection of database
 * objects.
 */
public class UserDialog extends JDialog implements ActionListener, WindowListener
{
	/** String array (of size 2) holding the user name and the password. */
	public String[] userData = null;
	private JTextField userField;
	private JPasswordField passwordField;

	/**
	 * The UserDialog constructor.
	 *
	 * @param fr A parent frame to show the dialog above.
	 * @param userName The user name to be visible in the input filed/
	 * @param centrePoint The location of the popup dialog. If this value is null, it is
	 * 	 displayed in the screen center.
	 */

	public UserDialog(Frame fr, String userName, Point centrePoint)
	{
		super(fr, "User Name and User Password", true);
		// This should be a modal dialog box
		if (centrePoint == null) {
			Dimension screenDims = this.getToolkit().getScreenSize();
			centrePoint = new Point(screenDims.width / 2, screenDims.height / 2);
		}

		Font f = new Font("Dialog", Font.BOLD, 12);

		JLabel message = new JLabel("A user name and user ID are required!");
		message.setFont(f);

		// User Name String
		userField = new JTextField(20);
		userField.setFont(f);
		userField.setText(userName);
		userField.selectAll();
		JLabel userLabel = new JLabel("User Name:");
		userLabel.setLabelFor(userField);
		userLabel.setFont(f);

		// Password String
		passwordField = new JPasswordField(20);
		passwordField.setFont(f);
		JLabel passwordLabel = new JLabel(" Password:");
		passwordLabel.setLabelFor(passwordField);
		passwordLabel.setFont(f);

		// OK and Cancel buttons
		JButton bOK = new JButton("OK");
		bOK.setPreferredSize(new Dimension(100, 25));
		bOK.setMnemonic('O');
		bOK.setFont(f);
		bOK.addActionListener(this);
		bOK.setSelected(true);
		JButton bCancel = new JButton("Cancel");
		bCancel.setPreferredSize(new Dimension(100, 25));
		bCancel.setMnemonic('C');
		bCancel.setFont(f);
		bCancel.addActionListener(this);

		// Use a table layout for the input elements
		JPanel messagePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
		JPanel userPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		JPanel passwordPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 15));
		JPanel mainPanel = new JPanel(new GridLayout(4, 1));

		messagePanel.add(message);
		userPanel.add(userLabel);
		userPanel.add(userField);
		passwordPanel.add(passwordLabel);
		passwordPanel.add(passwordField);
		buttonPanel.add(bOK);
		buttonPanel.add(bCancel);

		mainPanel.add(messagePanel);
		mainPanel.add(userPanel);
		mainPanel.add(passwordPanel);
		mainPanel.add(buttonPanel);

		// Add panel to layout
		Container dialogPanel = this.getContentPane();
		dialogPanel.add(mainPanel);

		// Handle Return and Escape keys
		KeyListener kl = new UserDialogKeyListener(this);
		this.addKeyListener(kl);
		userField.addKeyListener(kl);
		passwordField.addKeyListener(kl);

		// Make the window non resizeable
		this.setResizable(false);

		// Add the processing for the main window closing at any time
		this.addWindowListener(this);

		// Pack and center the dialog
		pack();

		// Center the dialog window on the designated screen center
		this.setLocation(new Point(centrePoint.x - this.getWidth() / 2, centrePoint.y - this.getHeight() / 2));
		this.setVisible(true);

	} // UserDialog.constructor


	/**
	 * This method is called when an action in the dialog takes place.
	 * When the "Ok" button is pressed, the dialog returns the current
	 * values of user name and password as an array to the user.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("OK"))
			// Remember the user name and user password entered
			userData = new String[]{userField.getText(), new String(passwordField.getPassword())};

		// Close the dialog
		exitDialog();
	}


	/**
	 * Controlled exit of this dialog.
	 */
	final void exitDialog()
	{
		this.setVisible(false);
		this.dispose();
	}

	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}

	public void windowClosing(WindowEvent e)
	{
		// Close the dialog
		exitDialog();
	}


	/** main method. Only for testing purpose !!! */
	public static void main(String[] args)
	{
		UserDialog dialog = new UserDialog(null, "XYZ", null);
		if (dialog.userData != null)
			System.out.println("user=" + dialog.userData[0] + "\npassword=" + dialog.userData[1]);
		else
			System.out.println("user=" + dialog.userData);
		System.exit(0);
	}
 
} // class UserDialog
