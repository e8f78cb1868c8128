/*
 * Stand-in for the Eclipse workbench that hands the plug-in its window: the active page with a text
 * editor on a file (its document a real JFace Document), the selection service, the perspective
 * listeners, and browser support whose browser prints the URL it is asked to open.
 */
package org.elvotro.cdt.lsb.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.elvotro.cdt.lsb.stubs.StandIn.Answer;

public class Workbench {
  public final IWorkbench workbench;
  public final IWorkbenchWindow window;
  public final IWorkbenchPage page;
  /** The editor's document, null when no editor is open */
  public IDocument document;
  public ISelection selection;
  /** The last URL that the browser opened, null when none */
  public String openedURL;
  private final List<IPerspectiveListener> perspectiveListeners = new ArrayList<>();
  private final List<ISelectionListener> selectionListeners = new ArrayList<>();

  /**
   * A workbench window whose active part is a text editor on file, or no part when file is null.
   */
  public Workbench(File file) throws IOException {
    ITextEditor editor = null;
    if (file != null) {
      document = new Document(Files.readString(file.toPath()));
      IPathEditorInput input = StandIn.of(IPathEditorInput.class, Map.<String, Answer>of(
          "getPath", a -> new Path(file.getAbsolutePath()),
          "getName", a -> file.getName(),
          "getAdapter", a -> a[0] == IDocument.class ? document : null));
      IDocumentProvider provider = StandIn.of(IDocumentProvider.class,
          Map.<String, Answer>of("getDocument", a -> a[0] == input ? document : null));
      editor = StandIn.of(ITextEditor.class, Map.<String, Answer>of(
          "getEditorInput", a -> input,
          "getDocumentProvider", a -> provider));
    }
    ITextEditor activePart = editor;
    page = StandIn.of(IWorkbenchPage.class, Map.<String, Answer>of("getActivePart", a -> activePart));
    IWebBrowser browser = StandIn.of(IWebBrowser.class, Map.<String, Answer>of("openURL", a -> {
      openedURL = a[0].toString();
      System.out.println("Browser opens " + openedURL);
      return null;
    }));
    IWorkbenchBrowserSupport browserSupport = StandIn.of(IWorkbenchBrowserSupport.class,
        Map.<String, Answer>of("createBrowser", a -> browser));
    workbench = StandIn.of(IWorkbench.class, Map.<String, Answer>of("getBrowserSupport", a -> browserSupport));
    ISelectionService selectionService = StandIn.of(ISelectionService.class, Map.<String, Answer>of(
        "getSelection", a -> selection,
        "addSelectionListener", a -> selectionListeners.add((ISelectionListener) a[0])));
    window = StandIn.of(IWorkbenchWindow.class, Map.<String, Answer>of(
        "getActivePage", a -> page,
        "getSelectionService", a -> selectionService,
        "getWorkbench", a -> workbench,
        "addPerspectiveListener", a -> perspectiveListeners.add((IPerspectiveListener) a[0])));
  }

  /*
   * The user activates the perspective with this id
   */
  public void activatePerspective(String id) {
    IPerspectiveDescriptor perspective = StandIn.of(IPerspectiveDescriptor.class, Map.<String, Answer>of("getId", a -> id));
    for (IPerspectiveListener listener : perspectiveListeners) {
      listener.perspectiveActivated(page, perspective);
    }
  }

  /*
   * The user selects a project in the Project Explorer
   */
  public void selectProject(IProject project) {
    selection = new StructuredSelection(project);
    for (ISelectionListener listener : selectionListeners) {
      listener.selectionChanged(null, selection);
    }
  }

  /*
   * A project of the workspace
   */
  public static IProject project(String name) {
    IProject[] project = new IProject[1];
    project[0] = StandIn.of(IProject.class, Map.<String, Answer>of("getName", a -> name, "getProject", a -> project[0]));
    return project[0];
  }
}
