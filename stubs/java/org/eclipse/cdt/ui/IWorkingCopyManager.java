/*
 * Stand-in for CDT UI's working copy manager (CDT UI is served by no registry): only the member
 * that the plug-in calls.
 */
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.ui.IEditorInput;

public interface IWorkingCopyManager {
  /**
   * The working copy of the C/C++ file open in an editor, null for any other input.
   */
  ITranslationUnit getWorkingCopy(IEditorInput input);
}
