/*
 * Mirrors, in the JVM-wide system property "isCDTPerspectiveActive", whether the page's current
 * perspective has the CDT perspective id.
 */
package org.elvotro.cdt.lsb;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;

public class PerspectiveListener implements IPerspectiveListener {
	/**
	 * Records in the system property "isCDTPerspectiveActive" whether the activated
	 * perspective is the CDT perspective.
	 */
	@Override
	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		if (perspective.getId().equals("org.eclipse.cdt.ui.CPerspective")) {
			System.setProperty("isCDTPerspectiveActive", "true");
		} else {
			System.setProperty("isCDTPerspectiveActive", "false");
		}
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
		// A change event reruns the same check, so the property also tracks changes within a
		// perspective.
		perspectiveActivated(page, perspective);
	}
}
