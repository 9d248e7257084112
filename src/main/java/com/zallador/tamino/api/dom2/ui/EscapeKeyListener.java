package com.zallador.tamino.api.dom2.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Class dealing with the Escape key press.
 */
class EscapeKeyListener extends KeyAdapter
{
    private final TextDialog dialog;
    EscapeKeyListener (TextDialog dialog)
    {
        this.dialog = dialog;
    }
    public void keyPressed(KeyEvent e)
		{
			if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
					dialog.exitDialog();
		}
} // class EscapeKeyListener
