/*
 * Checks the plug-in's registration files against its classes, and checks that LsbNavigator.init
 * hooks into perspective and selection changes. The first test reads plugin.xml and MANIFEST.MF by
 * paths relative to the working directory, which must be the project folder. The second drives a
 * Workbench and reads the results from system properties and LsbCheck.
 */
package org.elvotro.cdt.lsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.elvotro.cdt.lsb.stubs.Host;
import org.elvotro.cdt.lsb.stubs.Workbench;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginRegistrationTest {
  @Test
  public void pluginXmlAndManifestNameClassesOfTheExpectedTypes() throws Exception {
    NodeList extensions;
    try (InputStream in = new FileInputStream("src/main/resources/plugin.xml")) {
      extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("extension");
    }
    // Exactly two extensions are expected: the one at org.eclipse.ui.actionSets must name an
    // action delegate, and the other must name a preference page.
    assertEquals(2, extensions.getLength());
    for (int i = 0; i < extensions.getLength(); i++) {
      Element extension = (Element) extensions.item(i);
      Class<?> expected = extension.getAttribute("point").equals("org.eclipse.ui.actionSets")
          ? IWorkbenchWindowActionDelegate.class : IWorkbenchPreferencePage.class;
      // "*" matches every nested element at any depth. Each extension must name exactly one class,
      // and Class.forName loads it to check its type.
      NodeList elements = extension.getElementsByTagName("*");
      int classes = 0;
      for (int j = 0; j < elements.getLength(); j++) {
        String name = ((Element) elements.item(j)).getAttribute("class");
        if (!name.isEmpty()) {
          assertTrue(name, expected.isAssignableFrom(Class.forName(name)));
          classes++;
        }
      }
      assertEquals(1, classes);
    }
    try (InputStream in = new FileInputStream("src/main/resources/META-INF/MANIFEST.MF")) {
      // Bundle-Activator must name an AbstractUIPlugin subclass.
      String activator = new Manifest(in).getMainAttributes().getValue("Bundle-Activator");
      assertTrue(AbstractUIPlugin.class.isAssignableFrom(Class.forName(activator)));
    }
  }

  @Test
  public void navigatorInitRegistersPerspectiveAndSelectionTracking() throws Exception {
    Host.start();
    Workbench workbench = new Workbench(null);
    new LsbNavigator().init(workbench.window);
    // The CDT perspective id sets the property to true, and any other id sets it to false.
    workbench.activatePerspective("org.eclipse.cdt.ui.CPerspective");
    assertEquals("true", System.getProperty("isCDTPerspectiveActive"));
    workbench.activatePerspective("org.eclipse.jdt.ui.JavaPerspective");
    assertEquals("false", System.getProperty("isCDTPerspectiveActive"));

    IProject project = Workbench.project("demo");
    new ProjectScope(project).getNode(Activator.PLUGIN_ID).put("lsbVersion", "4.1");
    // Selecting the project makes it LastSelectedProject, the same instance, and its project-scope
    // setting is read back through LsbCheck.
    workbench.selectProject(project);
    assertSame(project, LsbCheck.LastSelectedProject);
    assertEquals("4.1", LsbCheck.getProjectsLsbVersion(project));
  }
}
