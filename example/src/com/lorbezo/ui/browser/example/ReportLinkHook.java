/*
 * Logs every link location the browser reports and claims only those starting with "report:",
 * opening the rest of the string as a file path in a new Report Browser editor.
 */
package com.lorbezo.ui.browser.example;

import com.lorbezo.ui.browser.BrowserLinkHook;
import com.lorbezo.ui.browser.internal.PathEditorInput;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Prints every location; opens a "report:<file-system path>" link in a new Report Browser.
 */
public class ReportLinkHook implements BrowserLinkHook {
	public boolean followLink(String location) {
		System.out.println("Report link: " + location);
		// Other locations return false, so the browser or other hooks can handle them.
		if(!location.startsWith("report:")) {
			return false;
		}
		try {
			// substring(7) drops the seven-character "report:" prefix.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
				new PathEditorInput(IPath.fromOSString(location.substring(7))), "com.lorbezo.ui.browser.internal.ReportBrowser");
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		// The link is claimed even when the editor failed to open.
		return true;
	}
}
