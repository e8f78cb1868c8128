package org.elvotro.cdt.lsb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IName;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IEnumeration;
import org.eclipse.cdt.core.dom.ast.IEnumerator;
import org.eclipse.cdt.core.dom.ast.IField;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.dom.ast.ILabel;
import org.eclipse.cdt.core.dom.ast.IMacroBinding;
import org.eclipse.cdt.core.dom.ast.IParameter;
import org.eclipse.cdt.core.dom.ast.IProblemBinding;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassTemplate;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPFunction;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPNamespace;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPSpecialization;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateTypeParameter;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPVariable;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Workbench action that finds the C/C++ identifier at the caret, classifies it and opens the
 * matching navigator page in an internal browser.
 */
public class LsbNavigator implements IWorkbenchWindowActionDelegate {
  /*
   * Fields to preserve the information about window, web browser
   * and editor files long properties
   */
  private IWorkbenchWindow window;
  /**
   * One browser per window: created on first use and reused by later runs.
   */
  private IWebBrowser browser;
  private long timeStamp;
  private ITextEditor cachedEditor;
  /**
   * Cached parse of the active editor. It is rebuilt only when updateModificationStamp reports a
   * change.
   */
  private IASTTranslationUnit ast;

  public void dispose() {
  }

  public void init(IWorkbenchWindow workbenchWindow) {
    window = workbenchWindow;
    browser = null;
    /* Track the CDT perspective and the selected project */
    window.addPerspectiveListener(new PerspectiveListener());
    window.getSelectionService().addSelectionListener(new LsbCheck());
  }

  /*
   * Identifier found under the cursor with the parameters of its search
   */
  private class LsbIdentifier {
    String idName;
    /**
     * Non-negative values pick the page in openBrowser: 0 search, 1 function or variable, 2 macro,
     * 3 type, 4 class or namespace, 5 include. Negative values mean nothing is opened.
     */
    int kind;
    String idHeader;
    /**
     * Search category used only with kind 0: "overall", "int" or "class".
     */
    String whereSearch;
  }

  /*
   * Gets the current editor window and returns the handle
   */
  private ITextEditor getEditor() {
    /*
     * Get the active page
     */
    IWorkbenchPage page = window.getActivePage();

    /*
     * Check if page is active
     */
    if (page == null) {
      return null;
    }

    /*
     * Get the active part (the active editor)
     */
    IWorkbenchPart part = page.getActivePart();
    if (part != null && part instanceof ITextEditor) {
      return (ITextEditor) part;
    }
    return null;
  }

  /*
   * Gets the name of the identifier currently selected in the editor
   */
  private ITextSelection getSelectedWord(ITextEditor editor, int offset) {
    if (editor == null) {
      return null;
    }

    /* Try to obtain document via selected IEditorPart */
    IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
    if (doc == null) {
      return null;
    }

    /* Finding the borders of the identifier (offset & end) */
    int start = -2; /* Start of the currently selected word */
    int end = -1; /* End of the currently selected word */

    int pos = offset;
    int length = doc.getLength();

    // A caret at the very end of the document makes getChar(length) throw, so null is returned.
    try {
      while (pos >= 0) {
        char c = doc.getChar(pos);
        if (!Character.isJavaIdentifierPart(c)) {
          break;
        }
        --pos;
      }
      // start ends one before the word's first character, or on offset itself when that character
      // is not part of an identifier.
      start = pos;

      pos = offset;

      while (pos < length) {
        char c = doc.getChar(pos);
        if (!Character.isJavaIdentifierPart(c)) {
          break;
        }
        ++pos;
      }
      end = pos;
    } catch (BadLocationException e) {
    }

    // For "foo bar" with offset 5 the scans give start 3 and end 7, so the selection is offset 4,
    // length 3, i.e. "bar".
    if (start > -2 && end > -1) {
      /* Workaround for the case when selection is only in the left part */
      if (start == offset && end == offset) {
        // Caret on a non-identifier character gives an empty selection at the caret.
        return new TextSelection(doc, offset, 0);
      }
      if (start == offset) {
        return new TextSelection(doc, start, end - start);
      }

      return new TextSelection(doc, start + 1, end - start - 1);
    } else {
      return null;
    }
  }

  /**
   * True when the document changed since the last call or another editor is active. The first call
   * is always true. Documents without IDocumentExtension4 always give false, so the cached AST is
   * kept.
   */
  private boolean updateModificationStamp(ITextEditor editor) {
    boolean changed = false;

    if (editor == null) {
      return false;
    }

    IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());

    if (doc instanceof IDocumentExtension4) {
      IDocumentExtension4 d = (IDocumentExtension4) doc;
      long newTimeStamp = d.getModificationStamp();
      if (newTimeStamp != timeStamp || editor != cachedEditor) {
        timeStamp = newTimeStamp;
        changed = true;
        cachedEditor = editor;
      }
    }

    return changed;
  }

  /*
   * Makes up a list of paths to search headers
   */
  private String[] getCurrentCommonHeadersPaths(ITranslationUnit tu) {
    if (tu == null || !tu.isOpen()) {
      return null;
    }

    IScannerInfo scanInfo = tu.getScannerInfo(true);
    if (scanInfo == null) {
      return null;
    }
    return scanInfo.getIncludePaths();
  }

  /*
   * Comparison function for the SelectionSort routine
   */
  private int compareFunction(String first, String second) {
    // When one string is a prefix of the other, the longer sorts first: "/usr/include" against
    // "/usr/include/sys" gives 4, so the deeper path comes earlier. Equal strings give 0.
    if ((second.startsWith(first)) || (first.startsWith(second))) {
      /* Return positive value if inclusive to put the less one as a first */
      return (second.length() - first.length());
    }

    return first.compareTo(second);
  }

  /*
   * SelectionSort routine for sorting an array of strings
   */
  private String[] sortHeaders(String[] array) {
    // Sorts in place and returns the same array; null stays null. The order makes
    // getRelativeInclude try the deepest matching include path first.
    int i, j, k;
    String str;

    if (array == null) {
      return null;
    }

    for (i = 0; i < array.length - 1; i++) {
      str = array[i];
      k = i;

      for (j = i + 1; j < array.length; j++) {
        if (compareFunction(str, array[j]) > 0) {
          str = array[j];
          k = j;
        }
      }

      array[k] = array[i];
      array[i] = str;
    }

    return array;
  }

  /*
   * Converts all '\' slashes in parameter string to '/' slashes
   */
  private String convertSlashes(String str) {
    int i;

    for (i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '\\') {
        // The replacement keeps the length unchanged, so i stays valid.
        str = str.substring(0, i) + '/' + str.substring(i + 1);
      }
    }

    /* check if there was /c: or something instead of c: at Win32 */
    if ((str.length() > 2) && (str.charAt(0) == '/') && (str.charAt(2) == ':')) {
      str = str.substring(1);
    }

    return str;
  }

  /*
   * Gets the relative path to the searched include
   */
  private String getRelativeInclude(IName name, String[] pathlist) {
    IASTFileLocation location = name.getFileLocation();
    int i;

    // Callers treat null as "no header name".
    if ((location == null) || (pathlist == null)) {
      return null;
    }

    String filename = convertSlashes(location.getFileName());

    /* If paths list is empty, return just file name without path */
    if (pathlist.length == 0) {
      int n = filename.lastIndexOf('/');
      return filename.substring(n + 1);
    }

    /* Looking for the relative header path */
    for (i = 0; i < pathlist.length; i++) {
      String path = convertSlashes(pathlist[i]);
      // A trailing slash stops "/usr/include" from matching "/usr/includes/a.h".
      if (path.charAt(path.length() - 1) != '/') {
        path += "/";
      }
      // The first match wins. So "/usr/include/sys/types.h" against the sorted "/usr/include/sys/"
      // gives "types.h".
      if (filename.startsWith(path)) {
        return filename.substring(path.length());
      }
    }
    // No include path matched: fall back to the base file name.
    return filename.substring(filename.lastIndexOf('/') + 1);
  }

  /*
   * Gets the header name for external identifier (where it is defined)
   */
  private String getExternalIdHeader(IBinding binding, ITranslationUnit tu, IASTTranslationUnit ast, IIndex index) {
    IASTName[] decArray;
    IIndexName[] indexArray;
    String fileName;
    String headerPath = "";
    String[] headerPaths;
    IPath wsPath;

    if (binding == null || index == null) {
      return null;
    }

    try {
      /* Trying to get the list of open source and header files paths */
      headerPaths = getCurrentCommonHeadersPaths(tu);
      headerPaths = sortHeaders(headerPaths);

      /* Trying to find in Index search C/C++ tool */
      indexArray = index.findNames(binding,
          IIndex.FIND_DECLARATIONS | IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
      for (int i = 0; i < indexArray.length; i++) {
        IIndexFile indexFile = indexArray[i].getFile();
        if (indexFile != null) {
          /* Looking for the header or source file full path */
          String path = indexFile.getLocation().getFullPath();
          if (path != null) {
            return null;
          }
        }
        fileName = getRelativeInclude(indexArray[i], headerPaths);
        // Keeps the shortest relative name, e.g. "stdio.h" over "bits/stdio.h".
        if (fileName != null && !fileName.equals("") && (headerPath.equals("") || headerPath.length() > fileName.length())) {
          headerPath = fileName;
        }
      }
      // Any index hit ends the search here, even if headerPath stayed "", so the AST is not
      // consulted.
      if (indexArray.length != 0) {
        return headerPath;
      }

      headerPath = "";
      /* Trying to find in AST */
      decArray = ast.getDeclarationsInAST(binding);
      for (int i = 0; i < decArray.length; i++) {
        IASTFileLocation location = decArray[i].getFileLocation();
        wsPath = CUIPlugin.getWorkspace().getRoot().getLocation();
        if ((location != null) && (wsPath != null)) {
          fileName = convertSlashes(location.getFileName());
          String wsPathStr = convertSlashes(wsPath.toString());
          if (fileName.startsWith(wsPathStr)) {
            /* declared inside the current workspace - not an external identifier */
            return null;
          }
        }
        fileName = getRelativeInclude(decArray[i], headerPaths);
        if ((fileName != null) && (!fileName.equals(""))
            && (headerPath.equals("") || headerPath.length() > fileName.length())) {
          headerPath = fileName;
        }
      }

      if (decArray.length != 0) {
        return headerPath;
      }

      /* Special handling of specialization - try specialized binding */
      if ((binding) instanceof ICPPSpecialization) {
        IBinding specBinding = ((ICPPSpecialization) binding).getSpecializedBinding();
        if (specBinding != null && !(specBinding instanceof IProblemBinding)) {
          return getExternalIdHeader(specBinding, tu, ast, index);
        }
      }
    } catch (CoreException e) {
      return null;
    }
    return null;
  }

  /*
   * Estimates the document area with the selection, gives the identifier
   * (variable, function name etc.
   */
  private LsbIdentifier getIdentifier(ITranslationUnit tu, IASTTranslationUnit ast, IIndex index, ITextSelection selection) {
    IASTName searchName = null;
    final LsbIdentifier lsbId = new LsbIdentifier();

    lsbId.kind = 0;
    lsbId.idName = null;
    lsbId.idHeader = null;
    lsbId.whereSearch = "overall";

    /*
     * Trying to get the most accurate node name (at first by using the AST
     * node selector, then trying ILanguage extensions)
     */

    if (ast == null || selection == null) {
      lsbId.kind = -10;
      return lsbId;
    }
    try {
      // Called through reflection so it works whether or not the AST class has getNodeSelector. A
      // NoSuchMethodException falls back to ILanguage.getSelectedNames.
      Method chooseNodeSelectorMethod = ast.getClass().getMethod("getNodeSelector", String.class);
      Object nodeSelector = chooseNodeSelectorMethod.invoke(ast, (String) null);

      if (nodeSelector == null) {
        lsbId.kind = -11;
        return lsbId;
      }

      Method findEnclosingNameMethod = nodeSelector.getClass().getMethod("findEnclosingName", int.class, int.class);
      searchName = (IASTName) findEnclosingNameMethod.invoke(nodeSelector, selection.getOffset(), selection.getLength());
    } catch (NoSuchMethodException e) {
      ILanguage trLanguage = null;

      try {
        trLanguage = tu.getLanguage();
      } catch (CoreException e2) {
        lsbId.kind = -12;
        return lsbId;
      }

      try {
        Method getSelectedNames = trLanguage.getClass().getMethod("getSelectedNames", IASTTranslationUnit.class,
            int.class, int.class);
        final IASTName[] searchNames = (IASTName[]) getSelectedNames.invoke(trLanguage, ast, selection.getOffset(), selection.getLength());

        if (searchNames == null || searchNames.length == 0) {
          lsbId.kind = -13;
          return lsbId;
        }

        // Only the first selected name is used.
        searchName = searchNames[0];
      } catch (NoSuchMethodException e2) {
      } catch (IllegalAccessException e3) {
      } catch (InvocationTargetException e4) {
      }
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
    // Access or invocation failures in either lookup end here with kind -14.
    if (searchName == null) {
      lsbId.kind = -14;
      return lsbId;
    }

    lsbId.idName = searchName.toString();

    /*
     * Check extended kind to process this case separately
     */

    /*
     * Inclusion pane search (a "Navigate to Headers" link)
     */
    if (searchName.getParent() instanceof IASTPreprocessorIncludeStatement) {
      // Checked before resolving the binding. An include's name goes to the header page without a
      // separate header parameter.
      lsbId.kind = 5;
      return lsbId;
    }

    /*
     * Try to resolve the binding and get the necessary description under
     * cursor
     */

    IBinding binding = searchName.resolveBinding();
    if (binding == null) {
      lsbId.kind = -15;
      return lsbId;
    }

    // Kind stays 0 with "overall", so a plain name search is opened without a header.
    if (binding instanceof IProblemBinding) { /*
          * Search anyway
          * but don't
          * get header
          */
      return lsbId;
    }

    /*
     * Checking if the identifier is local
     */
    if (binding instanceof IParameter || binding instanceof IField || binding instanceof IEnumerator
        || binding instanceof ILabel || binding instanceof ICPPTemplateTypeParameter) {
      // Parameters, fields, enumerators, labels and template parameters are never looked up.
      lsbId.kind = -2;
      return lsbId;
    }

    lsbId.idHeader = getExternalIdHeader(binding, tu, ast, index);
    if (lsbId.idHeader == null) {
      lsbId.kind = -1;
      return lsbId;
    }
    {
      /*
       * Determining if it is function, macro, variable etc., retrieving a
       * fully-qualified/unmangled name if necessary
       */

      if (binding instanceof IMacroBinding) {
        char[][] list = null;
        try {
          Method macroParamListMethod = IMacroBinding.class.getMethod("getParameterList");
          list = (char[][]) macroParamListMethod.invoke(binding);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        if (list != null) {
          // A macro MAX with parameters a and b becomes "MAX(a,b)". An empty list gives "MAX()".
          lsbId.idName += "(";
          for (int i = 0; i < list.length; i++) {
            lsbId.idName += new String(list[i]);
            lsbId.idName += ",";
          }
          /* Drop the trailing comma, if any parameter was added */
          if (list.length > 0) {
            lsbId.idName = lsbId.idName.substring(0, lsbId.idName.length() - 1);
          }
          lsbId.idName += ")";
        }

        lsbId.kind = 2;
      } else if (binding instanceof ICPPFunction || binding instanceof ICPPVariable) {
        lsbId.kind = 1;
        boolean isExternC = false;

        try {
          Method isExternMethod = null;

          if (binding instanceof ICPPFunction) {
            isExternMethod = ICPPFunction.class.getMethod("isExternC");
          } else if (binding instanceof ICPPVariable) {
            isExternMethod = ICPPVariable.class.getMethod("isExternC");
          }

          if (isExternMethod != null) {
            // If isExternC cannot be called, the flag stays false and the unmangled name is used.
            isExternC = (Boolean) isExternMethod.invoke(binding);
          }
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        if (!isExternC) {
          String buf = LsbTypeUtil.getUnmangledName((ICPPBinding) binding);
          // A name starting with "{?}" loses that prefix and becomes a kind 0 search in the "int"
          // category.
          if (buf.startsWith("{?}")) {
            buf = buf.substring(3);
            lsbId.kind = 0;
            lsbId.whereSearch = "int";
          }
          lsbId.idName = buf;
        }
      } else if (((binding instanceof ICPPClassType) && (((ICPPClassType) binding).getKey() == ICPPClassType.k_class))
          || binding instanceof ICPPNamespace || binding instanceof ICPPClassTemplate) {
        lsbId.kind = 4;

        String buf = LsbTypeUtil.getUnmangledName((ICPPBinding) binding);

        if (buf.startsWith("{?}")) {
          buf = buf.substring(3);
          lsbId.kind = 0;
          lsbId.whereSearch = "class";
        }
        lsbId.idName = buf;
      } else if (binding instanceof IFunction || binding instanceof IVariable) {
        lsbId.kind = 1;
      } else if (binding instanceof ITypedef || binding instanceof ICompositeType || binding instanceof IEnumeration) {
        lsbId.kind = 3;
      }
    }

    return lsbId;
  }

  /*
   * Tries to start internal browser within Eclipse
   */
  private void openBrowser(LsbIdentifier lsbId) {
    try {
      if (browser == null) {
        browser = window.getWorkbench().getBrowserSupport()
            .createBrowser(IWorkbenchBrowserSupport.AS_VIEW | IWorkbenchBrowserSupport.NAVIGATION_BAR, "Navigator_browser", "LSB Navigator", "LSB Database Navigator");
      }

      String server = "dev.elvotro.org";
      String lsbNavigator = "http://" + server + "/navigator";
      String navigator = "/commons/welcome.php";

      // Negative or unknown kinds return without opening anything.
      switch (lsbId.kind) {
      case 0:
        navigator = "/commons/search.php?cmd=search&search=" + lsbId.whereSearch + "&FindName=";
        break;
      case 1:
        navigator = "/browse/int_single.php?cmd=list-by-name&Iname=";
        break;
      case 2:
        navigator = "/browse/constant.php?cmd=list-by-name&Cname=";
        break;
      case 3:
        navigator = "/browse/type_single.php?cmd=list-by-name&Tname=";
        break;
      case 4:
        navigator = "/browse/class_single.php?cmd=list-by-name&Cname=";
        break;
      case 5:
        navigator = "/browse/header.php?cmd=display-by-name&Hname=";
        break;
      default:
        return;
      }

      navigator = lsbNavigator + navigator;

      /* Adding the necessary identifier */
      if (lsbId.idName != null) {
        // Escaped by run beforehand.
        navigator += lsbId.idName;
      }

      /* Add "&Hname="-part if header is specified distinctly */
      if (null != lsbId.idName && lsbId.kind != 5 && lsbId.idHeader != null && !lsbId.idHeader.equals("")) {
        // Header name is added only for non-include kinds and only when non-empty.
        navigator += "&Hname=" + URLEncoder.encode(lsbId.idHeader, StandardCharsets.UTF_8);
      }

      /* Add special "Eclipse" group */
      navigator += "&eclipse";

      URL url = new URL(navigator);
      browser.openURL(url);

    } catch (PartInitException e) {
      MessageDialog.openError(window.getShell(), "LSB Plugin", "Could not open view!\n" + e);
    } catch (MalformedURLException e) {
      MessageDialog.openError(window.getShell(), "LSB Plugin", "Incorrect URL!\n" + e);
    }
  }

  /*
   * Main routine: called each time you click the button
   */
  public void run(IAction action) {
    LsbIdentifier lsbId = null;
    ITranslationUnit tu;
    IIndex index = null;

    ISelection selection = window.getSelectionService().getSelection();

    if (selection == null || !(selection instanceof ITextSelection)) {
      return;
    }

    ITextEditor editor = getEditor();
    if (editor == null) {
      return;
    }

    /* Get selected text */
    if (((ITextSelection) selection).getLength() == 0) {
      // An empty selection is widened to the word around the caret.
      selection = getSelectedWord(editor, ((ITextSelection) selection).getOffset());
    }
    if (selection == null || !(selection instanceof ITextSelection)) {
      return;
    }

    tu = CUIPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(editor.getEditorInput());

    if (tu == null || !tu.isOpen()) {
      return;
    }

    try {
      /* Index options: the project's dependencies and dependents too */
      index = CCorePlugin.getIndexManager().getIndex(tu.getCProject(),
          IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
      // The read lock covers both the AST build and the identifier lookup. It is released in the
      // finally below.
      index.acquireReadLock();
    } catch (CoreException e) {
      return;
    } catch (InterruptedException e) {
      return;
    }

    /* Check for already parsed AST / get new AST and save it to class field */
    if (updateModificationStamp(editor)) {
      try {
        /* AST style flags: headers come from the index */
        ast = tu.getAST(index, ITranslationUnit.AST_SKIP_ALL_HEADERS | ITranslationUnit.AST_CONFIGURE_USING_SOURCE_CONTEXT
            | ITranslationUnit.AST_SKIP_TRIVIAL_EXPRESSIONS_IN_AGGREGATE_INITIALIZERS);
      } catch (CoreException e) {
        /* No AST of another file is used, and the next run tries again */
        ast = null;
        cachedEditor = null;
      }
    }

    try {
      lsbId = getIdentifier(tu, ast, index, (ITextSelection) selection);
    } finally {
      index.releaseReadLock();
    }

    /*
     * Special handling of reserved characters
     */
    String s = lsbId.idName;
    if ((s != null) && (!s.equals(""))) {
      for (int i = 0; i < s.length(); i++) {
        // In a query string '&' would start a new parameter, '+' would read as a space, '%' would
        // start an escape, '#' would end the query and a space is not allowed, so "operator+"
        // becomes "operator%2B".
        if ("&+%# ".indexOf(s.charAt(i)) >= 0) {
          s = s.substring(0, i) + String.format("%%%02X", (int) s.charAt(i)) + s.substring(i + 1);
        }
      }
      lsbId.idName = s;
    }

    // Only non-negative kinds open the browser.
    if (lsbId != null && lsbId.kind >= 0) {
      openBrowser(lsbId); /* Start internal browser */
    }

    return;
  }

  /*
   * Checks if there is CEdit open
   */
  public void selectionChanged(IAction action, ISelection selection) {

    ITextEditor editor = getEditor();

    // Enabled only when the active part is a text editor backed by a CDT working copy. The same
    // state is published as a JVM-wide system property.
    if (editor == null || CUIPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(editor.getEditorInput()) == null) {
      action.setEnabled(false);
      System.setProperty("isCEditorSelected", "false");
      return;
    }

    action.setEnabled(true);
    System.setProperty("isCEditorSelected", "true");
  }

}
