/*
 * Drives the LSB plug-in from the command line. main picks a mode from the first argument:
 * navigate from a file position, edit preferences in the Preferences dialog, activate
 * perspectives, or open the question or warning dialog a number of times. Each mode builds a
 * Workbench and calls LsbNavigator.init on its window before acting, and Host.start comes first
 * wherever the plug-in's preference store or a file is used. Results go to the console, and
 * navigate also returns the opened URL to the tests that call it.
 */
package org.elvotro.cdt.lsb.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.widgets.Display;
import org.elvotro.cdt.lsb.Activator;
import org.elvotro.cdt.lsb.LsbMessageDialog;
import org.elvotro.cdt.lsb.LsbNavigator;
import org.elvotro.cdt.lsb.LsbPreferencePage;
import org.elvotro.cdt.lsb.stubs.Host;
import org.elvotro.cdt.lsb.stubs.Workbench;

/**
 * Does Eclipse's part for the plug-in: starts it, hands it stand-ins for the workbench and CDT, and
 * takes the user's input from the command line.
 */
public class Example {
  /**
   * Printed by main when the first argument names no mode, or when its mode gets too few
   * arguments.
   */
  static final String USAGE = "usage: navigate FILE LINE:COL [LENGTH] | preferences PREFS_FILE [PROJECT_LSB_VERSION]"
      + " | perspective ID... | question TITLE MESSAGE CHECKBOX_TEXT [TIMES] | warning TITLE MESSAGE CHECKBOX_TEXT [TIMES]";

  static {
    // Both defaults apply only when lsb.workspace is unset, so a run that sets it with -D must
    // also set lsb.include. Being in the static initializer, they are set before main runs and
    // also before navigate when tests call it.
    if (System.getProperty("lsb.workspace") == null) {
      System.setProperty("lsb.workspace", "src/example/workspace");
      System.setProperty("lsb.include", "src/example/include" + File.pathSeparator + "src/example/include/sys");
    }
  }

  public static void main(String[] args) throws Exception {
    // With no arguments the mode is empty, which falls through to the usage line.
    String mode = args.length > 0 ? args[0] : "";
    if (mode.equals("navigate") && args.length >= 3) {
      // LENGTH defaults to 0, which is a bare caret; a non-numeric LENGTH or LINE:COL throws
      // NumberFormatException out of main.
      navigate(new File(args[1]), args[2], args.length > 3 ? Integer.parseInt(args[3]) : 0);
    } else if (mode.equals("preferences") && args.length >= 2) {
      preferences(new File(args[1]), args.length > 2 ? args[2] : null);
    } else if (mode.equals("perspective") && args.length >= 2) {
      Workbench workbench = new Workbench(null);
      new LsbNavigator().init(workbench.window);
      for (String id : Arrays.copyOfRange(args, 1, args.length)) {
        workbench.activatePerspective(id);
        // The property is read after each activation, so each id prints the value that its own
        // activation left.
        System.out.println(id + ": isCDTPerspectiveActive=" + System.getProperty("isCDTPerspectiveActive"));
      }
    } else if ((mode.equals("question") || mode.equals("warning")) && args.length >= 4) {
      // The Display is made on this thread before any dialog opens.
      new Display();
      // TIMES defaults to 1; a count of 0 or less opens nothing.
      for (int i = args.length > 4 ? Integer.parseInt(args[4]) : 1; i > 0; i--) {
        int code = mode.equals("question") ? LsbMessageDialog.openLsbQuestion(null, args[1], args[2], args[3])
            : LsbMessageDialog.openWarning(null, args[1], args[2], args[3]);
        // checkState is static, so each pass starts from the checkbox state left by the previous
        // dialog.
        System.out.println("Return code " + code + ", checkState " + LsbMessageDialog.checkState);
      }
    } else {
      System.out.println(USAGE);
    }
  }

  /*
   * The user puts the caret (or a selection of length) at line:col of file and presses the button
   */
  public static String navigate(File file, String lineCol, int length) throws Exception {
    Host.start();
    Workbench workbench = new Workbench(file);
    String[] at = lineCol.split(":");
    int offset = workbench.document.getLineOffset(Integer.parseInt(at[0]) - 1) + Integer.parseInt(at[1]) - 1;
    workbench.selection = new TextSelection(workbench.document, offset, length);
    LsbNavigator navigator = new LsbNavigator();
    navigator.init(workbench.window);
    // Action is abstract, so an empty anonymous subclass is made; it only carries the enabled
    // state between the two navigator calls.
    Action action = new Action("LSB Navigator") {
    };
    // selectionChanged sets the enablement, and run is called only when it left the action
    // enabled.
    navigator.selectionChanged(action, workbench.selection);
    if (action.isEnabled()) {
      navigator.run(action);
    }
    // Stays null when the action was disabled or the navigator opened nothing; that null is also
    // what navigate returns.
    if (workbench.openedURL == null) {
      System.out.println("Nothing opened");
    }
    System.out.println("Action enabled: " + action.isEnabled() + ", isCEditorSelected=" + System.getProperty("isCEditorSelected"));
    return workbench.openedURL;
  }

  /*
   * Eclipse's Preferences window with the LSB AppChecker page; the store is filled from and saved
   * to the preferences file
   */
  static void preferences(File prefsFile, String projectLsbVersion) throws Exception {
    // Host.start is called before Activator.getDefault is used for the store.
    Host.start();
    Workbench workbench = new Workbench(null);
    new LsbNavigator().init(workbench.window);
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    Properties saved = new Properties();
    // A missing file leaves the store as it is; each saved key is copied in as a string value.
    if (prefsFile.exists()) {
      try (InputStream in = new FileInputStream(prefsFile)) {
        saved.load(in);
      }
    }
    for (String key : saved.stringPropertyNames()) {
      store.setValue(key, saved.getProperty(key));
    }
    // The project setting goes into the project scope node, and selecting the project makes it the
    // latest selection.
    if (projectLsbVersion != null) {
      IProject project = Workbench.project("demo");
      new ProjectScope(project).getNode(Activator.PLUGIN_ID).put("lsbVersion", projectLsbVersion);
      workbench.selectProject(project);
    }

    new Display();
    LsbPreferencePage page = new LsbPreferencePage();
    page.setTitle("LSB AppChecker");
    page.init(workbench.workbench);
    PreferenceManager manager = new PreferenceManager();
    manager.addToRoot(new PreferenceNode(Activator.PLUGIN_ID, page));
    // open blocks until the user closes the dialog, so the instance node is only read back
    // afterwards.
    new PreferenceDialog(null, manager).open();

    // The keys are read from the instance-scope node rather than the store. They print in sorted
    // order, and the file is then overwritten with the same keys.
    IEclipsePreferences node = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
    Properties prefs = new Properties();
    String[] keys = node.keys();
    Arrays.sort(keys);
    for (String key : keys) {
      prefs.setProperty(key, node.get(key, ""));
      System.out.println(key + "=" + node.get(key, ""));
    }
    try (OutputStream out = new FileOutputStream(prefsFile)) {
      prefs.store(out, null);
    }
  }
}
