/*
 * Shows a local file in an embedded SWT browser inside an editor. setInput turns a path-based
 * input into a file URL. createPartControl builds the browser, loads that URL and keeps the part
 * name in step with the page title. Each navigation is first offered to link hooks registered
 * through the extension registry, and the browser follows the link only when no hook reports it
 * handled.
 */
package com.lorbezo.ui.browser.internal;

import com.lorbezo.ui.browser.BrowserLinkHook;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class ReportBrowser extends EditorPart {
	
	private Browser browser;
	/**
	 * File URL of the current input; it stays null when the input is neither path-based nor
	 * adaptable to one, and then no page is loaded.
	 */
	private URL url;
	
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		// Runs before createPartControl, so while browser is still null setInput only records the
		// URL.
		setInput(input);
	}

	public void createPartControl(Composite parent) {
		browser = new Browser(parent, SWT.NONE);
		
		browser.addTitleListener(new TitleListener() {
			public void changed(TitleEvent event) {
				setPartName(event.title);
			}
		});
		
		if(url != null) {
			IEditorInput input = getEditorInput();
			if(input instanceof IPathEditorInput) {
				IPath path = ((IPathEditorInput)input).getPath();
				// A provisional name; the title listener replaces it once the page reports its
				// title.
				setPartName(path + "");
			}else {
				setPartName(url + "");
			}
			browser.setUrl(url.toExternalForm());			
		}
		
		/**
		 * 当连接事件发生时，如果有Hook即进行处理，如果Hook没有进行处理，则由浏览器继续打开该连接
		 */
		browser.addLocationListener(new LocationListener() {
			public void changing(LocationEvent event) {
				event.doit = ! followLink(event.location);
			}
			
			public void changed(LocationEvent event) {
			}
		});
	}

	protected boolean followLink(String location) {
		List<BrowserLinkHook> hooks = findBrowserLinkHooks();
		boolean override = false;
		// The non-short-circuit |= calls every hook even after one has claimed the link, so false
		// then true gives true and cancels navigation; with no hooks the result is false.
		for(BrowserLinkHook hook : hooks) {
			override |= hook.followLink(location);
		}
		return override;
	}

	/**
	 * Creates fresh hook instances on each call, so every navigation rereads the registry; an
	 * element whose class cannot be created is printed and skipped.
	 */
	private List<BrowserLinkHook> findBrowserLinkHooks() {
		ArrayList<BrowserLinkHook> hooks = new ArrayList<BrowserLinkHook>();
		IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.lorbezo.ui.browser", "extension");
		IExtension[] extensions = extensionPoint.getExtensions();
		for(int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
			for(int j = 0; j < configurationElements.length; j++) {
				IConfigurationElement elt = configurationElements[j];
				if("browserLinkHook".equals(elt.getName())) {
					try {
						hooks.add((BrowserLinkHook) elt.createExecutableExtension("class"));
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return hooks;
	}

	public void setFocus() {
		browser.setFocus();
		// Reloads the current page each time the editor gains focus.
		browser.refresh();
	}

	public boolean isDirty() {
		return false;
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
	
	@Override
	protected void setInput(IEditorInput input) {
		super.setInput(input);
		if(input instanceof IPathEditorInput) {
			IPath path = ((IPathEditorInput)input).getPath();
			File file = path.toFile();
			try {
				// A path such as /tmp/r.html becomes file:/tmp/r.html.
				url = file.toURI().toURL();
				if(browser != null) {
					setPartName(path + "");
					browser.setUrl(url.toExternalForm());
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {
			// Other inputs are retried through their IPathEditorInput adapter, if they have one.
			IPathEditorInput pinput = input.getAdapter(IPathEditorInput.class);
			if(pinput != null) {
				setInput(pinput);
			} else if(browser != null) {
				// A refresh right after setUrl() would reload the old page and drop the new one.
				browser.refresh();
			}
		}
	}
	
	@Override
	protected void setInputWithNotify(IEditorInput input) {
		super.setInputWithNotify(input);
		// Reapplies setInput so the URL and an already open browser follow the new input.
		setInput(input);
	}
	
}
