package com.zallador.tamino.api.dom2.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This dialog lets the user enter the text of an Element or multiple Elements.
 */
public class TextDialog extends JDialog implements ActionListener, WindowListener
{
	/** String holding the text entered, or null if the dialog was cancelled. */
	public String                                 userData = null;
	private JTextArea                             textArea;

	/**
	 * The TextDialog constructor.
	 *
	 * @param fr A parent frame to show the dialog above.
	 * @param title The title string visible in the windows title bar.
	 * @param text The text of the element or attribute.
	 * @param centrePoint The location of the popup dialog. If this value is null, it is
	 * 	 displayed in the screen center.
	 */

	public TextDialog(Frame fr, String title, String text, Point centrePoint)
	{
		super(fr, (title == null ? "Enter Text" : title), true);

		// This should be a modal dialog box
		setResizable(true);

		if (centrePoint == null) {
			Dimension screenDims = this.getToolkit().getScreenSize();
			centrePoint = new Point(screenDims.width / 2, screenDims.height / 2);
		}

		Font                f = new Font("Dialog", Font.BOLD, 12);

		// Text area
		textArea = new JTextArea(text);
		textArea.setFont(new Font("Serif", Font.PLAIN, 14));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JScrollPane areaScrollPane = new JScrollPane(textArea);
		areaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		areaScrollPane.setPreferredSize(new Dimension(400, 150));
		areaScrollPane.setBorder(BorderFactory.createCompoundBorder(
																	BorderFactory.createCompoundBorder(
																									   BorderFactory.createEmptyBorder(),
																									   BorderFactory.createEmptyBorder(15, 15, 0, 15)
																									   ),
																	areaScrollPane.getBorder()));

		// OK and Cancel buttons
		JButton             bOK = new JButton("OK");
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

		// Add the buttons to the button panel bar
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
		panel.add(bOK);
		panel.add(bCancel);

		// Use the inicial content pane of the dialog to place the input controls
		Container contentPane = this.getContentPane();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		contentPane.setLayout(gridbag);

		// The User Input Panel and Button Panel
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(areaScrollPane, c);
		contentPane.add(areaScrollPane);
		c.gridx = 0; c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		gridbag.setConstraints(panel, c);
		contentPane.add(panel);

		// Handle the Escape key
		KeyListener kl = new EscapeKeyListener(this);
		this.addKeyListener(kl);
		textArea.addKeyListener(kl);
		bOK.addKeyListener(kl);
		bCancel.addKeyListener(kl);

		// Add the processing for the main window closing at any time
		this.addWindowListener(this);

		// Pack and center the dialog
		pack();

		// Center the dialog window on the designated screen center
		this.setLocation(new Point(centrePoint.x - this.getWidth() / 2, centrePoint.y - this.getHeight() / 2));
		this.setVisible(true);

	} // Constructor


	/**
	 * This method is called when an action in the dialog takes place.
	 * When the "Ok" button is pressed, the dialog returns the text
	 * content to the user.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("OK"))
			// Remember the text content entered
			userData = textArea.getText();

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
		TextDialog dialog = new TextDialog(null, "Element Value", "The text of the Element", null);
		System.out.println("user=" + dialog.userData);
		System.exit(0);
	}
 
} // class TextDialog
