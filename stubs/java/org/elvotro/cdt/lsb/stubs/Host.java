/*
 * Stand-in for Eclipse's start of the plug-ins (no Eclipse runs here): an in-process OSGi framework
 * with the preferences service and an empty extension registry, the plug-in's Activator started
 * in a bundle of its own name, and CDT core's plug-in with its index manager.
 */
package org.elvotro.cdt.lsb.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.internal.preferences.PreferencesService;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.elvotro.cdt.lsb.Activator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

public final class Host {
  private static Framework framework;

  private Host() {
  }

  public static synchronized void start() throws Exception {
    if (framework != null) {
      return;
    }
    framework = new EquinoxFactory().newFramework(Map.of("org.osgi.framework.storage",
        Files.createTempDirectory("lsb-osgi").toString(), "osgi.framework.activeThreadType", "daemon"));
    framework.start();
    BundleContext context = framework.getBundleContext();
    context.registerService(IPreferencesService.class, PreferencesService.getDefault(), null);
    InternalPlatform.getDefault().start(context);
    IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), new Object());
    RegistryFactory.setDefaultRegistryProvider(() -> registry);

    // the plug-in's bundle: its manifest names it, its classes are on the class path
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", Activator.PLUGIN_ID);
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    new JarOutputStream(jar, manifest).close();
    Bundle bundle = context.installBundle(Activator.PLUGIN_ID, new ByteArrayInputStream(jar.toByteArray()));
    bundle.start();
    new Activator().start(bundle.getBundleContext());

    CCorePlugin cdt = new CCorePlugin();
    Field pdomManager = CCorePlugin.class.getDeclaredField("pdomManager");
    pdomManager.setAccessible(true);
    pdomManager.set(cdt, new IndexManager());
  }
}
