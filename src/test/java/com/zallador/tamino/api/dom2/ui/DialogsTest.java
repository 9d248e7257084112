/*
 * Drives TextDialog and UserDialog the way a user would. Each modal dialog is built on a
 * background thread inside a FutureTask, and the test waits until a JDialog shows with a focused
 * component. It then types into text fields, clicks buttons, presses keys through Robot or sends a
 * window-closing event, and reads userData once the task completes. Only one dialog may be open at
 * a time, since showing() returns the first visible JDialog it finds. The dialogs' main methods
 * are run in separate JVMs and their printed output is compared.
 */
package com.zallador.tamino.api.dom2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** TextDialog and UserDialog in a real window (run under Xvfb). */
public class DialogsTest {

    /** Opens a modal dialog on its own thread and waits until it shows and has the focus. */
    static <T> FutureTask<T> open(Callable<T> dialog) throws Exception {
        // Building the dialog off the test thread lets the test act on it while the task waits for
        // it to close.
        FutureTask<T> f = new FutureTask<T>(dialog);
        new Thread(f).start();
        // Polls up to 100 times at 50 ms, about 5 seconds, and returns even if no dialog appeared;
        // Robot key presses need a focus owner to reach the dialog.
        for (int i = 0; i < 100 && (showing() == null || showing().getFocusOwner() == null); i++)
            Thread.sleep(50);
        return f;
    }

    /**
     * First visible JDialog among all windows, or null.
     */
    static JDialog showing() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                return (JDialog) w;
        return null;
    }

    /**
     * Collects matching components depth first in container order, which is the order the field
     * index in type() counts.
     */
    static <C> List<C> all(Container c, Class<C> type, List<C> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                all((Container) child, type, found);
        }
        return found;
    }

    static void click(String label) throws Exception {
        final JDialog d = showing();
        // The click runs on the event thread, and invokeAndWait returns only after it has.
        SwingUtilities.invokeAndWait(() -> {
            for (AbstractButton b : all(d.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>()))
                if (b.getText().equals(label))
                    b.doClick();
        });
    }

    static void type(String text, int field) throws Exception {
        final JDialog d = showing();
        // field counts text components in traversal order, so in UserDialog 0 is the user name and
        // 1 the password.
        SwingUtilities.invokeAndWait(() -> all(d.getContentPane(), JTextComponent.class, new ArrayList<JTextComponent>()).get(field).setText(text));
    }

    static void press(int key) throws Exception {
        // Robot sends a real key event to whatever has focus, which is why open waits for a focus
        // owner.
        Robot robot = new Robot();
        robot.keyPress(key);
        robot.keyRelease(key);
    }

    static void close() throws Exception {
        final JDialog d = showing();
        // Acts like the window's close button.
        SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
    }

    static <T> T result(FutureTask<T> f) throws Exception {
        // Waits at most 10 seconds for the dialog to close and return; otherwise a
        // TimeoutException fails the test.
        return f.get(10, TimeUnit.SECONDS);
    }

    static FutureTask<TextDialog> textDialog() throws Exception {
        return open(() -> new TextDialog(null, "Element Value", "first", null));
    }

    static FutureTask<UserDialog> userDialog() throws Exception {
        // The user name starts as someone, so a test that types only the password gets someone
        // back.
        return open(() -> new UserDialog(null, "someone", null));
    }

    @Test
    public void textDialogGivesTheTextOnOkOnly() throws Exception {
        FutureTask<TextDialog> f = textDialog();
        assertEquals("Element Value", showing().getTitle());
        type("changed", 0);
        click("OK");
        // OK returns the typed text, while Cancel, Escape and closing the window each give null.
        assertEquals("changed", result(f).userData);

        f = textDialog();
        click("Cancel");
        assertNull(result(f).userData);
        f = textDialog();
        press(KeyEvent.VK_ESCAPE);
        assertNull(result(f).userData);
        f = textDialog();
        close();
        assertNull(result(f).userData);
    }

    @Test
    public void userDialogGivesUserAndPassword() throws Exception {
        FutureTask<UserDialog> f = userDialog();
        // Only the password field changes, so the user name stays someone.
        type("secret", 1);
        click("OK");
        assertArrayEquals(new String[] {"someone", "secret"}, result(f).userData);

        f = userDialog();
        type("admin", 0);
        type("pw", 1);
        // Enter accepts like OK.
        press(KeyEvent.VK_ENTER);
        assertArrayEquals(new String[] {"admin", "pw"}, result(f).userData);

        f = userDialog();
        press(KeyEvent.VK_ESCAPE);
        assertNull(result(f).userData);
        f = userDialog();
        click("Cancel");
        assertNull(result(f).userData);
        f = userDialog();
        close();
        assertNull(result(f).userData);
        // Every dialog is gone once its test has closed it.
        assertTrue(showing() == null);
    }

    /** Runs a dialog's main in its own process and presses the key until it has answered. */
    static String runMain(Class<?> dialog, int key) throws Exception {
        // Starts the class's main in a fresh JVM with the same classpath, merging stderr into
        // stdout so that everything printed is read.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                dialog.getName()).redirectErrorStream(true).start();
        // Presses the key every half second for up to 30 seconds until the process exits; presses
        // sent before the dialog shows are lost.
        for (int i = 0; i < 60 && p.isAlive(); i++) {
            Thread.sleep(500);
            press(key);
        }
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    @Test
    public void mainMethodsShowTheDialogs() throws Exception {
        // Escape cancels TextDialog, which prints user=null; Enter accepts UserDialog with user
        // XYZ and an empty password.
        assertEquals("user=null", runMain(TextDialog.class, KeyEvent.VK_ESCAPE));
        assertEquals("user=XYZ\npassword=", runMain(UserDialog.class, KeyEvent.VK_ENTER));
    }
}
