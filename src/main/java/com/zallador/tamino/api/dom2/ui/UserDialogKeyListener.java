/*
 * Maps key presses in the user dialog to its buttons, so Enter confirms like OK and Escape closes
 * like Cancel.
 */
package com.zallador.tamino.api.dom2.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Class dealing with the Enter and Escape key presses.
 */
class UserDialogKeyListener extends KeyAdapter
{
    private final UserDialog dialog;
    UserDialogKeyListener (UserDialog dialog)
    {
        this.dialog = dialog;
    }
    public void keyPressed(KeyEvent e)
    {
        // The synthetic "OK" command routes Enter through actionPerformed, which stores name and
        // password before closing.
        if(e.getKeyCode() == KeyEvent.VK_ENTER)
            dialog.actionPerformed(new ActionEvent(this, 0, "OK"));

        // Escape bypasses actionPerformed, so userData is left unset.
        if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
            dialog.exitDialog();
    }
}
