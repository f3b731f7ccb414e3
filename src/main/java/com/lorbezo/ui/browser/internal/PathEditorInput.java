/*
 * Wraps a path as editor input, which ReportBrowser reads back through getPath. The existence
 * check and the IFile adapter both resolve the path against the workspace root. The displayed name
 * and tooltip are the last segment, so reports/a.html shows as a.html.
 */
package com.lorbezo.ui.browser.internal;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;

public class PathEditorInput implements IPathEditorInput {
	private IPath path;
	public PathEditorInput(IPath path) {
		this.path = path;
	}
	
	public IPath getPath() {
		return path;
	}

	public boolean exists() {
		return ResourcesPlugin.getWorkspace().getRoot().getFile(path).exists();
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return path.lastSegment();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return path.lastSegment();
	}

	/**
	 * Only IPathEditorInput and IFile are answered; any other type yields null.
	 */
	public Object getAdapter(Class adapter) {
		if(adapter == IPathEditorInput.class) return this;
		if(adapter == IFile.class) {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		}
		return null;
	}

}
