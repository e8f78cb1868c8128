package org.elvotro.cdt.lsb;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class: Eclipse starts it with the bundle, and its preference store holds the LSB
 * AppChecker preferences.
 */
public class Activator extends AbstractUIPlugin {
  public static final String PLUGIN_ID = "org.elvotro.cdt.lsb";

  private static Activator plugin;

  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  /*
   * Returns the running instance of the plug-in
   */
  public static Activator getDefault() {
    return plugin;
  }
}
