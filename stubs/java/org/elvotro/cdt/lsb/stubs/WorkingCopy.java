/*
 * Stand-in for CDT's working copy of a C/C++ file open in an editor (CDT UI's model side, which no
 * registry serves). It answers what the plug-in asks of an ITranslationUnit; the AST is parsed by
 * CDT's own C or C++ language from the editor's document, headers read from disk. The include
 * paths are the system property "lsb.include" (separated by the path separator).
 */
package org.elvotro.cdt.lsb.stubs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.parser.IMacroDictionary;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContentProvider;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.elvotro.cdt.lsb.stubs.StandIn.Answer;

public final class WorkingCopy {
  private WorkingCopy() {
  }

  /*
   * CDT's language for a file name: C for .c and .h, C++ for the C++ endings, null for others
   */
  public static ILanguage languageOf(String fileName) {
    if (fileName.matches(".*\\.[ch]")) {
      return GCCLanguage.getDefault();
    }
    return fileName.matches(".*\\.(cc|cpp|cxx|C|hh|hpp|hxx)") ? GPPLanguage.getDefault() : null;
  }

  public static File workspaceRoot() {
    return new File(System.getProperty("lsb.workspace", ".")).getAbsoluteFile();
  }

  public static IScannerInfo scannerInfo() {
    String include = System.getProperty("lsb.include", "");
    String[] paths = include.isEmpty() ? new String[0] : include.split(File.pathSeparator);
    for (int i = 0; i < paths.length; i++) {
      paths[i] = new File(paths[i]).getAbsolutePath();
    }
    return new ScannerInfo(new HashMap<String, String>(), paths);
  }

  /*
   * Headers are read from disk
   */
  static InternalFileContentProvider headersFromDisk() {
    return new InternalFileContentProvider() {
      public InternalFileContent getContentForInclusion(String path, IMacroDictionary macroDictionary) {
        return getInclusionExists(path) ? (InternalFileContent) FileContent.createForExternalFileLocation(path) : null;
      }

      public InternalFileContent getContentForInclusion(IIndexFileLocation location, String astPath) {
        return (InternalFileContent) FileContent.createForExternalFileLocation(astPath);
      }
    };
  }

  /**
   * The working copy for an editor on a C or C++ file, null for any other input.
   */
  public static ITranslationUnit of(IEditorInput input) {
    if (!(input instanceof IPathEditorInput)) {
      return null;
    }
    File file = ((IPathEditorInput) input).getPath().toFile().getAbsoluteFile();
    ILanguage language = languageOf(file.getName());
    IDocument document = input.getAdapter(IDocument.class);
    if (language == null || document == null) {
      return null;
    }
    IScannerInfo scannerInfo = scannerInfo();
    ICProject project = StandIn.of(ICProject.class,
        Map.<String, Answer>of("getElementName", a -> file.getParentFile().getName()));
    return StandIn.of(ITranslationUnit.class, Map.<String, Answer>of(
        "isOpen", a -> true,
        "getCProject", a -> project,
        "getLanguage", a -> language,
        "getScannerInfo", a -> scannerInfo,
        // the style only tunes what CDT skips; the whole file is parsed
        "getAST", a -> language.getASTTranslationUnit(FileContent.create(file.getPath(), document.get().toCharArray()),
            scannerInfo, headersFromDisk(), (IIndex) a[0], 0, new NullLogService())));
  }
}
