/*
 * Checks that the message dialog's checkbox starts from the static checkState and writes its state
 * back to it. The user's actions are queued with asyncExec before the blocking open call, so they
 * run on the UI thread once the dialog is up. dialog() takes the last shell, which is the newest.
 */
package org.elvotro.cdt.lsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class LsbMessageDialogTest {
  /*
   * What the user does once the next dialog is open
   */
  static void whenOpen(Runnable user) {
    Display.getDefault().asyncExec(user);
  }

  static Shell dialog() {
    Shell[] shells = Display.getDefault().getShells();
    return shells[shells.length - 1];
  }

  static Button checkbox() {
    return LsbPreferencePageTest.find(dialog(), Button.class, new ArrayList<Button>()).get(0);
  }

  @Test
  public void checkboxIsRememberedAcrossDialogs() {
    LsbMessageDialog.checkState = true;
    boolean[] shown = new boolean[2];
    whenOpen(() -> {
      shown[0] = checkbox().getSelection();
      LsbPreferencePageTest.select(checkbox(), 0);
      LsbPreferencePageTest.select(LsbPreferencePageTest.button(dialog(), "&No"), 0);
    });
    // Pressing No returns 1, and the unchecked box sets checkState to false.
    assertEquals(1, LsbMessageDialog.openLsbQuestion(null, "LSB", "Check?", "Remember"));
    assertTrue(shown[0]);
    assertFalse(LsbMessageDialog.checkState);

    whenOpen(() -> {
      shown[1] = checkbox().getSelection();
      LsbPreferencePageTest.select(checkbox(), 1);
      // Closing the shell without pressing a button makes open return -1, yet the box ticked just
      // before is still saved.
      dialog().close();
    });
    assertEquals(-1, LsbMessageDialog.openLsbQuestion(null, "LSB", "Check?", "Remember"));
    assertFalse(shown[1]);
    assertTrue(LsbMessageDialog.checkState);
  }
}
