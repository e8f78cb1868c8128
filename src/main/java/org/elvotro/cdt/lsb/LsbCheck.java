package org.elvotro.cdt.lsb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * AppChecker servers and their history, the LSB versions they support, and the project of the
 * latest workbench selection.
 */
public class LsbCheck implements ISelectionListener {
  /*
   * The AppChecker program under the installation path
   */
  static final String APPCHECKER = "/bin/app-checker";

  /**
   * Project of the latest workbench selection; its settings give "From project's settings".
   */
  public static IProject LastSelectedProject;

  /*
   * AppChecker server: installation path, port, user it runs as and the LSB versions it supports
   */
  public static class serverATK {
    public String pathATK = "";
    public String portATK = "";
    public String userATK = "";
    /** LSB versions separated by spaces, "" when unknown */
    public String versLSB = "";
  }

  /*
   * Tracks the project of the selected resource
   */
  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    if (selection instanceof IStructuredSelection) {
      IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
      if (resource != null) {
        LastSelectedProject = resource.getProject();
      }
    }
  }

  /*
   * Reads one server from the store: entry 0 has no index in its keys
   */
  private static serverATK loadServer(IPreferenceStore store, String index) {
    serverATK ATK = new serverATK();
    ATK.pathATK = store.getString("pathATK" + index);
    ATK.portATK = store.getString("portATK" + index);
    ATK.userATK = store.getString("userATK" + index);
    return ATK;
  }

  private static void saveServer(IPreferenceStore store, String index, serverATK ATK) {
    store.setValue("pathATK" + index, ATK.pathATK);
    store.setValue("portATK" + index, ATK.portATK);
    store.setValue("userATK" + index, ATK.userATK);
  }

  /**
   * Entry 0 is the saved default server (all "" when none), entries 1.. are the server history.
   */
  public static List<serverATK> loadServerHistory(IPreferenceStore store) {
    List<serverATK> list = new ArrayList<serverATK>();
    list.add(loadServer(store, ""));
    int count = store.getInt("histATKcount");
    for (int i = 1; i <= count; i++) {
      list.add(loadServer(store, "." + i));
    }
    return list;
  }

  public static void saveServerHistory(IPreferenceStore store, List<serverATK> list) {
    saveServer(store, "", list.get(0));
    store.setValue("histATKcount", list.size() - 1);
    for (int i = 1; i < list.size(); i++) {
      saveServer(store, "." + i, list.get(i));
    }
    // entries that were deleted from the history
    for (int i = list.size(); store.contains("pathATK." + i); i++) {
      store.setToDefault("pathATK." + i);
      store.setToDefault("portATK." + i);
      store.setToDefault("userATK." + i);
    }
  }

  /**
   * Index (1 or more) of the history entry with the same path, port and user, -1 when there is
   * none. Entry 0 is the saved default itself and is not searched.
   */
  public static int serverIndex(List<serverATK> list, serverATK ATK) {
    for (int i = 1; i < list.size(); i++) {
      serverATK h = list.get(i);
      if (h.pathATK.equals(ATK.pathATK) && h.portATK.equals(ATK.portATK) && h.userATK.equals(ATK.userATK)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Asks the AppChecker installed at pathATK for the LSB versions it supports: null when there is
   * no AppChecker there, "<UNK>" when it gives no list.
   */
  public static String getLsbAppChkVersions(String pathATK) {
    File program = new File(pathATK + APPCHECKER);
    if (!program.canExecute()) {
      return null;
    }
    try {
      Process process = new ProcessBuilder(program.getPath(), "--versions").redirectErrorStream(true).start();
      String versions;
      try (InputStream out = process.getInputStream()) {
        versions = new String(out.readAllBytes()).trim();
      }
      process.waitFor();
      return versions.equals("") ? "<UNK>" : versions;
    } catch (IOException e) {
      return null;
    } catch (InterruptedException e) {
      return null;
    }
  }

  /**
   * AppChecker servers running on this machine: processes "<pathATK>/bin/app-checker --server
   * <port>", run by their owner.
   */
  public static serverATK[] getATKservers() {
    List<serverATK> servers = new ArrayList<serverATK>();
    ProcessHandle.allProcesses().forEach(p -> {
      List<String> args = new ArrayList<String>();
      p.info().command().ifPresent(args::add);
      p.info().arguments().ifPresent(a -> args.addAll(Arrays.asList(a)));
      for (int i = 0; i + 2 < args.size(); i++) {
        if (args.get(i).endsWith(APPCHECKER) && args.get(i + 1).equals("--server")) {
          serverATK ATK = new serverATK();
          ATK.pathATK = args.get(i).substring(0, args.get(i).length() - APPCHECKER.length());
          ATK.portATK = args.get(i + 2);
          ATK.userATK = p.info().user().orElse("");
          String versions = getLsbAppChkVersions(ATK.pathATK);
          ATK.versLSB = (versions == null) ? "" : versions;
          servers.add(ATK);
          break;
        }
      }
    });
    return servers.toArray(new serverATK[servers.size()]);
  }

  /*
   * Splits a list of LSB versions at spaces and commas
   */
  public static String[] strToArray(String str) {
    if (str == null) {
      return null;
    }
    str = str.trim();
    return str.equals("") ? new String[0] : str.split("[\\s,]+");
  }

  /*
   * The project's own LSB version setting, "" when unset
   */
  public static String getProjectsLsbVersion(IProject project) {
    return new ProjectScope(project).getNode(Activator.PLUGIN_ID).get("lsbVersion", "");
  }
}
