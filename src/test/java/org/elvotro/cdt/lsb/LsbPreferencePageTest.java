/*
 * Drives LsbPreferencePage without the Preferences window. openPage creates the page's controls in
 * a fresh shell, and select changes a control and then fires the Selection event as a click would.
 * find walks the control tree depth first, so servers and versions are the page's first and second
 * combos. Each test fills the store through LsbCheckTest.store and then checks what the page shows
 * and what performOk writes back. close disposes the shell and clears LastSelectedProject, which
 * the version test sets for the page to read.
 */
package org.elvotro.cdt.lsb;

import static org.elvotro.cdt.lsb.LsbCheckTest.STAND_IN;
import static org.elvotro.cdt.lsb.LsbCheckTest.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.elvotro.cdt.lsb.stubs.Workbench;
import org.junit.After;
import org.junit.Test;

public class LsbPreferencePageTest {
  Shell shell;
  LsbPreferencePage page;
  Combo servers;
  Combo versions;

  /*
   * Controls of a type below a composite, in the order they were made
   */
  static <T extends Control> List<T> find(Composite parent, Class<T> type, List<T> found) {
    // A control is added before the controls inside it, so the result follows creation order
    // within each parent.
    for (Control control : parent.getChildren()) {
      if (type.isInstance(control)) {
        found.add(type.cast(control));
      }
      if (control instanceof Composite) {
        find((Composite) control, type, found);
      }
    }
    return found;
  }

  static Button button(Composite parent, String text) {
    for (Button button : find(parent, Button.class, new ArrayList<Button>())) {
      if (button.getText().equals(text)) {
        return button;
      }
    }
    // The missing button's text becomes the failure message.
    throw new AssertionError(text);
  }

  /*
   * The user selects a control or an item of a combo
   */
  static void select(Control control, int item) {
    if (control instanceof Combo) {
      ((Combo) control).select(item);
    } else if ((control.getStyle() & SWT.RADIO) != 0) {
      // For a radio, every button under the same parent is set to whether it is this one, so item
      // is ignored.
      for (Control radio : find(control.getParent(), Button.class, new ArrayList<Button>())) {
        ((Button) radio).setSelection(radio == control);
      }
    } else {
      ((Button) control).setSelection(item != 0);
    }
    // Setting a selection in code sends no event, so the listeners are notified by hand.
    control.notifyListeners(SWT.Selection, null);
  }

  /*
   * The page as the Preferences window opens it
   */
  void openPage() {
    // The previous shell is disposed first, so the combos found belong to the new page.
    if (shell != null) {
      shell.dispose();
    }
    shell = new Shell(Display.getDefault());
    page = new LsbPreferencePage();
    // The page is initialised with no workbench.
    page.init(null);
    page.createControl(shell);
    List<Combo> combos = find(shell, Combo.class, new ArrayList<Combo>());
    servers = combos.get(0);
    versions = combos.get(1);
  }

  @After
  public void close() {
    shell.dispose();
    LsbCheck.LastSelectedProject = null;
  }

  @Test
  public void serverIsSelectedDeletedAndSaved() throws Exception {
    // The first server is the saved default. The history holds three, and the second of them
    // equals the default, so the page opens with combo index 2 selected.
    IPreferenceStore store = LsbCheckTest.store(server(STAND_IN, "8890", "user"), server("/opt/lsb/appchecker", "8889", "root"),
        server(STAND_IN, "8890", "user"), server("/nowhere", "8891", "user"));
    openPage();
    Button delete = button(shell, "Delete from history");
    assertEquals(2, servers.getSelectionIndex());
    assertTrue(delete.isEnabled());
    select(servers, 1);
    assertFalse("the post-installed default stays", delete.isEnabled());
    // Deleting item 2 removes the default's own entry, and /nowhere moves into its place.
    // performOk then saves /nowhere as the default with two history entries left.
    select(servers, 2);
    select(delete, 0);
    assertArrayEquals(new String[] { "<not selected>", "/opt/lsb/appchecker:8889 (root)", "/nowhere:8891 (user)" }, servers.getItems());
    assertEquals(2, servers.getSelectionIndex());
    assertTrue(page.performOk());
    assertEquals("/nowhere", store.getString("pathATK"));
    assertEquals(2, store.getInt("histATKcount"));

    openPage();
    // After saving, the default matches history entry 2 again.
    assertEquals(2, servers.getSelectionIndex());
  }

  @Test
  public void lsbVersionComesFromProjectMaximumOrChoice() throws Exception {
    // An empty default, and one history server whose program supplies the three versions.
    IPreferenceStore store = LsbCheckTest.store(server("", "", ""), server(STAND_IN, "8890", "user"));
    IProject project = Workbench.project("demo");
    new ProjectScope(project).getNode(Activator.PLUGIN_ID).put("lsbVersion", "4.0");
    LsbCheck.LastSelectedProject = project;
    openPage();
    assertArrayEquals(new String[] { "3.2", "4.0", "4.1" }, versions.getItems());
    assertEquals("4.0", versions.getText());
    select(button(shell, "Maximum available"), 1);
    assertEquals("4.1", versions.getText());
    select(button(shell, "Chosen:"), 1);
    select(versions, 0);
    page.performOk();
    // Chosen is stored as 2; the last test shows that From project's settings is stored as 0.
    assertEquals(2, store.getInt("lsbVerTakeFrom"));
    assertEquals("3.2", store.getString("chosenLSBversion"));

    openPage();
    assertTrue(button(shell, "Chosen:").getSelection());
    assertEquals("3.2", versions.getText());
    // Defaults bring back From project's settings, and with it the project's 4.0.
    page.performDefaults();
    assertTrue(button(shell, "From project's settings").getSelection());
    assertEquals("4.0", versions.getText());
  }

  @Test
  public void savedServerOutsideHistoryAndNoVersions() throws Exception {
    // The default /gone is not in the history, whose only entry, /nowhere, has no AppChecker. The
    // stored 2 asks for Chosen.
    IPreferenceStore store = LsbCheckTest.store(server("/gone", "8892", "user"), server("/nowhere", "8891", "user"));
    store.setValue("lsbVerTakeFrom", 2);
    openPage();
    // A default outside the history is shown as an extra item at index 1, and it cannot be
    // deleted.
    assertEquals("path: /gone (user)", servers.getText());
    assertEquals(1, servers.getSelectionIndex());
    assertFalse(button(shell, "Delete from history").isEnabled());
    // With no versions, Chosen is disabled and From project's settings is selected instead, so
    // performOk writes 0 over the stored 2.
    assertFalse(button(shell, "Chosen:").isEnabled());
    assertTrue(button(shell, "From project's settings").getSelection());
    page.performOk();
    assertEquals("/gone", store.getString("pathATK"));
    assertEquals(0, store.getInt("lsbVerTakeFrom"));
  }
}
