package org.elvotro.cdt.lsb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.elvotro.cdt.lsb.LsbCheck.serverATK;

/**
 * LSB AppChecker Preference Page
 */
public class LsbPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    private IPreferenceStore  store;
    private List<serverATK> histATKs;

    private Button lsbVerProject;
    private Button lsbVerAppChk;
    private Button lsbVerChosen;
    private Button delServer;
    private Combo  histServers;
    private Combo  lsbVersions;

    private void fillComboBoxWithATKservers()
    {
      histServers.add("<not selected>");
      // add server paths, ports and usernames from history
      for (int i=1; i<histATKs.size(); i++)
      {
        // The loop starts at 1 because entry 0 of histATKs holds the saved default server, not a
        // history entry. So combo item i (for i >= 1) matches histATKs entry i.
        serverATK ATK = histATKs.get(i);
        histServers.add(ATK.pathATK+":"+ATK.portATK+" ("+ATK.userATK+")");
      }

      // set current server path, port and username
      //
      // 1. if current server path, port and username exist in the history,
      //    put prefered item into the list
      serverATK savedATK = histATKs.get(0);
      int Index = LsbCheck.serverIndex(histATKs, savedATK);
      if (Index>-1)
      {
        histServers.select(Index);
      }
      // 2. if server wasn't found in history and path isn't empty,
      //    put new item with path
      else
       if (!savedATK.pathATK.equals(""))
       {
         // Inserting at position 1 makes the combo one item longer than histATKs. The offset
         // arithmetic in getDeleteButtonEnablement, the delete handler and performOk relies on
         // this single extra item.
         histServers.add("path: "+savedATK.pathATK+" ("+savedATK.userATK+")",1);
         histServers.select(1);
       }
       else
        // 3. if server wasn't found in history and port isn't empty,
        //    put new item with port
        // 4. else, put nothing
        if (!savedATK.portATK.equals(""))
        {
          histServers.add("port: "+savedATK.portATK+" ("+savedATK.userATK+")",1);
          histServers.select(1);
        }
        else
        {
          histServers.select(0);
        }
    }
    //------------------------

    // Get the (de)activation status of the "Delete" button via current selection in the Combo
    private boolean getDeleteButtonEnablement()
    {
      if (histServers == null) return false;
      int index = histServers.getSelectionIndex();
      // Maps a combo index to a histATKs index whether or not an extra item was inserted. Example:
      // 4 history entries with an extra item gives 5 combo items, so combo index 3 maps to 3 - 5 +
      // 4 = 2. Without the extra item the result equals the combo index.
      int idx = index - histServers.getItemCount() + histATKs.size();
      // "<not selected>" or the added item for a server missing from history is selected?
      if (index == 0 || (index == 1 && idx == 0) )
        return false;
      // selected item is a default settings for AppChecker, i.e. like postinstalled?
      serverATK selectedATK = histATKs.get(idx);
      // The default AppChecker server (under /opt/lsb, port 8889, user root) can never be deleted
      // from history.
      return ( !(selectedATK.pathATK.startsWith("/opt/lsb") && selectedATK.portATK.equals("8889") && selectedATK.userATK.equals("root")) );
    }
    //------------------------

    private void fillComboBoxWithLSBversions()
    {
      if (histATKs == null)
        return;

      boolean  flagComboEnabled = false;
      List<String> list = new ArrayList<String>();
      List<String> paths = new ArrayList<String>();
      // /opt/lsb is always queried first. Any collected path starting with it is skipped, as are
      // empty paths and duplicates.
      paths.add("/opt/lsb");
      String pathATK = "";

      // get unique ATK-paths from the history
      for (int i = 0; i < histATKs.size(); i++)
      {
        pathATK = histATKs.get(i).pathATK;
        if (!pathATK.equals("") && !pathATK.startsWith(paths.get(0))
            && !paths.contains(pathATK))
        {
          paths.add(pathATK);
        }
      }

      // get unique ATK-paths from all known servers
      serverATK[] ATKs = LsbCheck.getATKservers();
      // getATKservers may return null, in which case only history paths are used.
      if (ATKs != null)
      for (int i = 0; i < ATKs.length; i++)
      {
        pathATK = ATKs[i].pathATK;
        if (!pathATK.equals("") && !pathATK.startsWith(paths.get(0))
            && !paths.contains(pathATK))
        {
          paths.add(pathATK);
        }
      }

      // now fill list of LSB versions via the collected ATK-paths
      for (int i = 0; i < paths.size(); i++)
      {
        pathATK = paths.get(i);
        String versionsLSB = null;

        // if server is known, take its versions
        if (ATKs != null)
        for (int j = 0; j < ATKs.length; j++)
        {
          // The first known server with a matching path supplies the versions. An empty versLSB
          // falls back to asking AppChecker.
          if ( ATKs[j].pathATK.equals(pathATK) )
          {
            versionsLSB = ATKs[j].versLSB;
            break;
          }
        }

        // else ask AppChecker about its supported versions
        if (versionsLSB == null || versionsLSB.equals(""))
          versionsLSB = LsbCheck.getLsbAppChkVersions(pathATK);

        if (versionsLSB == null || versionsLSB.equals(""))
          continue;

        String lsbVers[] = LsbCheck.strToArray(versionsLSB);

        // An empty parse result or the "<UNK>" marker contributes no versions and does not enable
        // "Chosen".
        if (lsbVers == null || lsbVers.length <= 0 
            || versionsLSB.equals("<UNK>"))
          continue;

        // "Chosen" is enabled only if at least one path yielded versions.
        flagComboEnabled = true;
        if (lsbVers != null)
        {
          for (int j = 0; j < lsbVers.length; j++)
            if (!list.contains(lsbVers[j]))
              list.add(lsbVers[j]);
        }
      }

      // sort list of LSB versions and fill the LSB Combo
      Collections.sort(list);
      // The list is in String sort order, and its last item is what "Maximum available" and
      // setProjectsVersion take as the default.
      for (int i = 0; i < list.size(); i++)
      {
        lsbVersions.add(list.get(i));
      }
      
      lsbVerChosen.setEnabled(flagComboEnabled);
    }
    //------------------------

    // set the combo value of LSB versions from the last selected project's properties
    private void setProjectsVersion()
    {
        // Starts from the last (maximum) version and only switches if the project's version is
        // present in the combo. On an empty combo this index is -1, which SWT's select ignores.
        lsbVersions.select(lsbVersions.getItemCount()-1);
        if (LsbCheck.LastSelectedProject!=null)
        {
          String SelectedItem = LsbCheck.getProjectsLsbVersion(LsbCheck.LastSelectedProject);
          if (SelectedItem != null && !SelectedItem.equals(""))
          {
            int Index = lsbVersions.indexOf(SelectedItem);
            if (Index>-1)
            {
              lsbVersions.select(Index);
            }
          }
        }
    }
    //------------------------

    // Create contenet of the LSB Checker preference page
    protected Control createContents(Composite parent)
    {
        // History is loaded in init; without it the page has no content.
        if (histATKs == null)
          return null;

        GridData gd;
        GridLayout layout;

        // composite holding all controls of the page
        Composite dialogAreaComposite = new Composite(parent, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace  = true;
        dialogAreaComposite.setLayoutData(gd);
        dialogAreaComposite.setLayout(new GridLayout());

        Label labelRemember = new Label(dialogAreaComposite, SWT.NONE);
        labelRemember.setText("Default AppChecker server:");

        Composite controlComposite = new Composite(dialogAreaComposite, SWT.NONE);
        controlComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING|GridData.FILL_HORIZONTAL));
        layout = new GridLayout();
        layout.numColumns = 2;
        controlComposite.setLayout(layout);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        histServers = new Combo(controlComposite, SWT.BORDER|SWT.READ_ONLY|SWT.DROP_DOWN);
        histServers.setLayoutData(gd);
        histServers.addSelectionListener(new SelectionAdapter() 
        {
            public void widgetSelected(SelectionEvent ent)
            {
                // "histATKs" has only one entry for selected server path:port, username
                // => selected index of "histServers" should be converted to entry Index of "histATKs"
                
                if (delServer != null)
                delServer.setEnabled( getDeleteButtonEnablement() );
            }
        });
        //------------------------
        
        fillComboBoxWithATKservers();
        //------------------------

        delServer = new Button(controlComposite, SWT.PUSH);
        delServer.setText("Delete from history");
        delServer.addSelectionListener(new SelectionAdapter() 
        {
            public void widgetSelected(SelectionEvent ent)
            {
                if (histServers == null)
                  return;

                int Index = histServers.getSelectionIndex();
                // Index 0 ("<not selected>") is never deleted. The inserted item at 1 is also
                // never deleted, because the button is disabled for it.
                if (Index == 0)
                  return;
                int idx = Index - histServers.getItemCount() + histATKs.size();
                // remember the selected server from Combo if it will be deleted
                serverATK selectedATK = histATKs.get(idx);
                // item with index "0" contains the saved default server
                // clear this setting also if it is the deleted one!
                serverATK savedATK = histATKs.get(0);
                // If the deleted server is the saved default, the default is cleared too, so
                // saveServerHistory does not keep a server that is gone from history.
                if (savedATK.pathATK.equals(selectedATK.pathATK) && savedATK.portATK.equals(selectedATK.portATK) && savedATK.userATK.equals(selectedATK.userATK))
                {
                  savedATK.pathATK = "";
                  savedATK.portATK = "";
                  savedATK.userATK = "";
                }
                // Remove from the combo and from histATKs together so the one-to-one offset
                // between them stays intact.
                histServers.remove(Index);
                histATKs.remove(idx);
                // After removing the last item, select the new last item instead of an index past
                // the end.
                if (Index >= histServers.getItemCount()) Index--;
                histServers.select(Index);
                delServer.setEnabled( getDeleteButtonEnablement() );
            }
        });
        delServer.setEnabled( getDeleteButtonEnablement() );
        //------------------------

        //------------------------
        Label labelLSBversion = new Label(dialogAreaComposite, SWT.NONE);
        labelLSBversion.setText("\nLSB version to check against:");

        controlComposite = new Composite(dialogAreaComposite, SWT.NONE);
        controlComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING|GridData.FILL_HORIZONTAL));
        layout = new GridLayout();
        layout.numColumns = 2;
        controlComposite.setLayout(layout);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        gd.horizontalIndent = 20;
        lsbVerProject = new Button(controlComposite, SWT.RADIO);
        lsbVerProject.setText("From project's settings");
        lsbVerProject.setLayoutData(gd);
        lsbVerProject.addSelectionListener(new SelectionAdapter() 
        {
            public void widgetSelected(SelectionEvent ent)
            {
              if (lsbVersions != null) 
              {
                lsbVersions.setEnabled(false);
                setProjectsVersion();
              }
            }
        });

        lsbVerAppChk = new Button(controlComposite, SWT.RADIO);
        lsbVerAppChk.setText("Maximum available");
        lsbVerAppChk.setLayoutData(gd);
        lsbVerAppChk.addSelectionListener(new SelectionAdapter() 
        {
            public void widgetSelected(SelectionEvent ent)
            {
              if (lsbVersions != null) 
              {
                lsbVersions.setEnabled(false);
                lsbVersions.select(lsbVersions.getItemCount()-1);
              }
            }
        });

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalIndent = 20;
        lsbVerChosen = new Button(controlComposite, SWT.RADIO);
        lsbVerChosen.setText("Chosen:");
        lsbVerChosen.setLayoutData(gd);
        lsbVerChosen.addSelectionListener(new SelectionAdapter() 
        {
            public void widgetSelected(SelectionEvent ent)
            {
              if (lsbVersions != null) 
                lsbVersions.setEnabled(true);
              // Restores the previously stored choice only if that version is still offered.
              int Index = lsbVersions.indexOf( store.getString("chosenLSBversion") );
              if (Index > -1)
                lsbVersions.select(Index);
            }
        });


        lsbVersions = new Combo(controlComposite, SWT.BORDER|SWT.READ_ONLY|SWT.DROP_DOWN);
        lsbVersions.setLayoutData(gd);
        lsbVersions.setEnabled(false);
        fillComboBoxWithLSBversions();
        // set the maximum available item
        lsbVersions.select(lsbVersions.getItemCount()-1);

        //------------------------
        switch (store.getInt("lsbVerTakeFrom"))
        {
          case 1:
                lsbVerAppChk.setSelection(true);
                break;
          // If "Chosen" is disabled because no versions were found, there is no break, so control
          // falls through to the project-settings default.
          case 2:
                if (lsbVerChosen.isEnabled())
                {
                lsbVerChosen.setSelection(true);
                lsbVersions.setEnabled(true);
                int Index = lsbVersions.indexOf( store.getString("chosenLSBversion") );
                if (Index > -1)
                  lsbVersions.select(Index);
                break;
                }
          default:
                lsbVerProject.setSelection(true);
                setProjectsVersion();
                break;
        }

        return dialogAreaComposite;
    }

    //------------------------
    public void init(IWorkbench workbench)
    {
        store = Activator.getDefault().getPreferenceStore();
        setPreferenceStore(store);
        // init runs before createContents, so histATKs is available when the combos are filled.
        histATKs = LsbCheck.loadServerHistory(store);
    }

    //------------------------
    // Return the LSB Checker preference page default values
    protected void performDefaults()
    {
        if (store == null) return;

        //Default server is "<not selected>"
        histServers.select(0);

        // Only these preference keys are reset; the server history itself is left as it is.
        store.setToDefault("promptMaxLSBvers");
        store.setToDefault("promptVersionLSB");

        store.setToDefault("SDKdisabled");

        //------------------------
        //Defaults for LSB version is taken from project
        lsbVerProject.setSelection(true);
        lsbVerAppChk.setSelection(false);
        lsbVerChosen.setSelection(false);
        lsbVersions.setEnabled(false);
        setProjectsVersion();
        store.setToDefault("chosenLSBversion");
    }

    //------------------------
    // OK button pressed
    @Override
    public boolean performOk()
    {
        if (store == null) return false;

        int Index = histServers.getSelectionIndex();
        // item with index "0" contains the saved default server
        serverATK savedATK = histATKs.get(0);
        // Three cases: index 0 clears the saved default; the inserted item (index 1 while the
        // combo is longer than histATKs) leaves the saved default unchanged; any other index
        // copies that history entry into entry 0.
        if (Index <= 0)
        {
          savedATK.pathATK = "";
          savedATK.portATK = "";
          savedATK.userATK = "";
        }
        else
         // new item?
         if (Index<=1 && histServers.getItemCount() != histATKs.size() )
            ;
         else
         {
            // Same offset mapping as in getDeleteButtonEnablement.
            serverATK selectedATK = histATKs.get( Index - histServers.getItemCount() + histATKs.size() );
            savedATK.pathATK = selectedATK.pathATK;
            savedATK.portATK = selectedATK.portATK;
            savedATK.userATK = selectedATK.userATK;
         }
        //------------------------
        LsbCheck.saveServerHistory(store, histATKs);

        //Save where the LSB version is taken from and the chosen LSB version
        if (lsbVerProject.getSelection())
          store.setValue("lsbVerTakeFrom", 0);
        else 
          if (lsbVerAppChk.getSelection())
            store.setValue("lsbVerTakeFrom", 1);
          else 
            if (lsbVerChosen.getSelection())
            {
                store.setValue("lsbVerTakeFrom", 2);
                Index = lsbVersions.getSelectionIndex();
                // An empty string is stored when no version is selected.
                store.setValue("chosenLSBversion", (Index > -1) ? lsbVersions.getItem(Index) : "" );
            }

        return super.performOk();
    }
}
