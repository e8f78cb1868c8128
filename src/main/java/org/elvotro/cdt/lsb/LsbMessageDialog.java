package org.elvotro.cdt.lsb;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * MessageDialog with an extra checkbox under the message. The checkbox value lives in the static
 * checkState, not in the dialog instance.
 */
public class LsbMessageDialog extends MessageDialog {
  private Button checkbox;
  private String checkText;
  /**
   * Shared by every instance for the life of the class, so each new dialog opens showing the last
   * choice. It starts checked.
   */
  public static boolean checkState = true;
  
  public LsbMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, String checkboxText,
            int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
    super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
    // Must be stored here because createDialogArea runs later, during open().
    checkText = checkboxText;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogAreaComposite = (Composite) super.createDialogArea(parent);
    checkbox = new Button(dialogAreaComposite, SWT.CHECK);
    checkbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Written on every toggle, so the choice is kept even when the dialog is closed without
        // pressing a button.
        checkState = checkbox.getSelection();
      }
    });
    checkbox.setText(checkText);
    // setSelection does not fire selection events, so this only shows the stored value.
    checkbox.setSelection(checkState);
    // The dialog area uses a GridLayout, so its children need GridData.
    checkbox.setLayoutData(new GridData());
    return dialogAreaComposite;
  }

  /**
   * Opens a question dialog with Yes and No buttons and parameters passed,
   * returns the library dialog's return code
   * 
   * @param parent
   *          parent shell of the dialog
   * @param title
   *          dialog's title
   * @param message
   *          dialog's message
   * @return returns the library dialog's return code
   */
  public static int openLsbQuestion(Shell parent, String title, String message, String checkboxText) {
    MessageDialog dialog = new LsbMessageDialog(parent, title, null, message, checkboxText, MessageDialog.QUESTION, new String[] {
        IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);

    // Returns the index of the pressed button: 0 for Yes, 1 for No.
    return dialog.open();
  }

  /**
   * Opens a warning dialog with OK button and parameters passed, returns the
   * library dialog's return code
   * 
   * @param parent
   *          parent shell of the dialog
   * @param title
   *          dialog's title
   * @param message
   *          dialog's message
   * @return returns the library dialog's return code
   */
  public static int openWarning(Shell parent, String title, String message, String checkboxText) {
    MessageDialog dialog = new LsbMessageDialog(parent, title, null, message, checkboxText, MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);

    return dialog.open();
  }
}
