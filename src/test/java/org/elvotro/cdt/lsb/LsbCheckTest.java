/*
 * Tests LsbCheck's server history round trip, its history search, the version lookup from an
 * installed AppChecker and the detection of running servers. store() clears the plug-in's instance
 * preferences each time it is called, so tests don't see each other's saved servers. STAND_IN is
 * the absolute path of the stubs/appchecker folder, whose bin/app-checker program these tests and
 * LsbPreferencePageTest run.
 */
package org.elvotro.cdt.lsb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.elvotro.cdt.lsb.LsbCheck.serverATK;
import org.elvotro.cdt.lsb.stubs.Host;
import org.junit.Test;

public class LsbCheckTest {
  /**
   * Kept absolute so it matches the command path that getATKservers reads back from the process
   * table.
   */
  static final String STAND_IN = new File("stubs/appchecker").getAbsolutePath();

  static serverATK server(String path, String port, String user) {
    serverATK ATK = new serverATK();
    ATK.pathATK = path;
    ATK.portATK = port;
    ATK.userATK = user;
    return ATK;
  }

  /**
   * Each server becomes path|port|user; so lists compare as one string; a single empty server
   * gives "||;".
   */
  static String text(List<serverATK> list) {
    StringBuilder text = new StringBuilder();
    for (serverATK ATK : list) {
      text.append(ATK.pathATK).append('|').append(ATK.portATK).append('|').append(ATK.userATK).append(';');
    }
    return text.toString();
  }

  /*
   * A fresh store holding this saved default and history
   */
  static IPreferenceStore store(serverATK... servers) throws Exception {
    Host.start();
    // Cleared first, so only the servers passed in are in the store.
    InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).clear();
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    // With no servers nothing is saved, so loadServerHistory sees an empty default and a count of
    // 0.
    if (servers.length > 0) {
      LsbCheck.saveServerHistory(store, new ArrayList<serverATK>(Arrays.asList(servers)));
    }
    return store;
  }

  @Test
  public void historyLoadsAsItWasSaved() throws Exception {
    // The first and third entries are equal, so the same server as both default and history entry
    // must survive. The second entry's values hold '=', ',', ':' and a space.
    List<serverATK> list = Arrays.asList(server("/opt/lsb app", "8889", "root"), server("/a=b,c:d", "1", "x y"),
        server("/opt/lsb app", "8889", "root"));
    IPreferenceStore store = store(list.toArray(new serverATK[0]));
    assertEquals(text(list), text(LsbCheck.loadServerHistory(store)));
    // a shorter history leaves no entry behind
    LsbCheck.saveServerHistory(store, list.subList(0, 2));
    assertEquals(text(list.subList(0, 2)), text(LsbCheck.loadServerHistory(store)));
    // Checked directly because loadServerHistory stops at histATKcount and would never show a
    // leftover entry.
    assertFalse(store.contains("pathATK.2"));
    // nothing saved: an empty default and no history
    assertEquals("||;", text(LsbCheck.loadServerHistory(store())));
  }

  @Test
  public void serverIndexSearchesTheHistoryOnly() {
    serverATK saved = server("/p", "1", "u");
    // Entry 0 equals the key but is skipped, and the history entry differs only in user, so the
    // result is -1.
    assertEquals(-1, LsbCheck.serverIndex(Arrays.asList(saved, server("/p", "1", "v")), saved));
    // Index 1 differs in port and index 2 matches.
    assertEquals(2, LsbCheck.serverIndex(Arrays.asList(saved, server("/p", "2", "u"), server("/p", "1", "u")), saved));
  }

  @Test
  public void versionsComeFromTheAppCheckerInstalled() throws Exception {
    assertEquals("3.2 4.0 4.1", LsbCheck.getLsbAppChkVersions(STAND_IN));
    File noData = Files.createTempDirectory("atk").toFile();
    new File(noData, "bin").mkdir();
    // The program is copied alone into a fresh temp folder, where it is expected to print nothing;
    // getLsbAppChkVersions maps empty output to "<UNK>".
    Files.copy(new File(STAND_IN, "bin/app-checker").toPath(), new File(noData, "bin/app-checker").toPath());
    assertEquals("<UNK>", LsbCheck.getLsbAppChkVersions(noData.getPath()));
    // No executable at /nowhere/bin/app-checker, so the result is null.
    assertNull(LsbCheck.getLsbAppChkVersions("/nowhere"));
    assertArrayEquals(new String[] { "3.2", "4.0", "4.1" }, LsbCheck.strToArray(" 3.2, 4.0  4.1"));
    assertEquals(0, LsbCheck.strToArray("").length);
  }

  @Test
  public void runningServersAreFoundInTheProcessTable() throws Exception {
    // Started in the form path/bin/app-checker --server port, which is what getATKservers looks
    // for in each process's command and arguments.
    Process server = new ProcessBuilder(STAND_IN + "/bin/app-checker", "--server", "8899").start();
    try {
      serverATK found = null;
      for (serverATK ATK : LsbCheck.getATKservers()) {
        // Other servers may be running, so only port 8899 is picked.
        if (ATK.portATK.equals("8899")) {
          found = ATK;
        }
      }
      assertEquals(STAND_IN + "|8899|" + System.getProperty("user.name") + ";", text(Arrays.asList(found)));
      assertEquals("3.2 4.0 4.1", found.versLSB);
    } finally {
      // Destroyed and waited for, so the server does not outlive the test even when an assertion
      // fails.
      server.destroy();
      server.waitFor();
    }
  }
}
