/*
 * Stand-in for CDT UI's plug-in class (CDT UI is served by no registry): only the members that the
 * plug-in calls. Working copies come from org.elvotro.cdt.lsb.stubs.WorkingCopy; the workspace
 * root is the folder named by the system property "lsb.workspace".
 */
package org.eclipse.cdt.ui;

import java.util.Map;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Path;
import org.elvotro.cdt.lsb.stubs.StandIn;
import org.elvotro.cdt.lsb.stubs.StandIn.Answer;
import org.elvotro.cdt.lsb.stubs.WorkingCopy;

public class CUIPlugin {
  private static final CUIPlugin plugin = new CUIPlugin();

  public static CUIPlugin getDefault() {
    return plugin;
  }

  public IWorkingCopyManager getWorkingCopyManager() {
    return WorkingCopy::of;
  }

  public static IWorkspace getWorkspace() {
    IWorkspaceRoot root = StandIn.of(IWorkspaceRoot.class,
        Map.<String, Answer>of("getLocation", a -> new Path(WorkingCopy.workspaceRoot().getPath())));
    return StandIn.of(IWorkspace.class, Map.<String, Answer>of("getRoot", a -> root));
  }
}
