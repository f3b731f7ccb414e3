/*
 * Runs the Report Browser editor in a plain SWT shell, with no OSGi. The editor sees a private
 * extension registry built from the project's plugin.xml plus test hook contributions. Each test
 * writes report files under target, opens the editor through a proxy site, and pumps the display
 * until a condition holds. The static seen list is shared between the registry-created hooks and
 * the tests, and is cleared after each test.
 */
package com.lorbezo.ui.browser.internal;

import static org.junit.Assert.*;

import com.lorbezo.ui.browser.BrowserLinkHook;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.*;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.junit.*;

/** The editor outside OSGi, on the project's plugin.xml and test hooks. */
public class ReportBrowserTest {
	/**
	 * Static because the registry creates the hook instances, so the test holds no reference to
	 * them.
	 */
	static final ArrayList<String> seen = new ArrayList<String>();
	Shell shell = new Shell(Display.getDefault());
	Browser browser;

	public static class Hook implements BrowserLinkHook {
		public boolean followLink(String location) {
			seen.add(location);
			// Claims only links ending in stay.html and lets every other link through.
			return location.endsWith("stay.html");
		}
	}

	@BeforeClass
	public static void registry() throws Exception {
		Object token = new Object();
		// The same token must be passed to addContribution for the registry to accept the
		// contributions.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		String hook = "<browserLinkHook class=\"" + Hook.class.getName() + "\"/>";
		// The valid hook is listed twice with an unloadable class between them, so a broken hook
		// must not stop later ones.
		String hooks = "<plugin><extension point=\"com.lorbezo.ui.browser.extension\">" + hook
			+ "<browserLinkHook class=\"no.such.Hook\"/>" + hook + "</extension></plugin>";
		String[] contributions = {"com.lorbezo.ui.browser", Files.readString(Path.of("plugin.xml")), "hooks", hooks};
		// The array holds contributor-name and XML pairs, read two at a time: indices 0 and 1,
		// then 2 and 3.
		for(int i = 0; i < 4; i += 2) {
			registry.addContribution(new ByteArrayInputStream(contributions[i + 1].getBytes()),
				ContributorFactorySimple.createContributor(contributions[i]), false, null, null, token);
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	static PathEditorInput report(String name, String title, String body) throws Exception {
		// The target directory must already exist, relative to the working directory.
		File file = new File("target", name).getAbsoluteFile();
		Files.writeString(file.toPath(), "<title>" + title + "</title>" + body);
		return new PathEditorInput(IPath.fromOSString(file.getPath()));
	}

	/**
	 * Every method returns null except getAdapter, which returns the given adapter whatever type
	 * is asked for.
	 */
	static <T> T proxy(Class<T> type, Object adapter) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
			(object, method, args) -> method.getName().equals("getAdapter") ? adapter : null));
	}

	ReportBrowser open(IEditorInput input) throws Exception {
		ReportBrowser editor = new ReportBrowser();
		editor.init(proxy(IEditorSite.class, null), input);
		shell.setLayout(new FillLayout());
		editor.createPartControl(shell);
		// Assumes the browser is the shell's first child after createPartControl.
		browser = (Browser) shell.getChildren()[0];
		shell.open();
		return editor;
	}

	void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeps 10 ms when no event is pending, so the loop does not spin until the 15-second
			// deadline.
			if(!shell.getDisplay().readAndDispatch()) Thread.sleep(10);
		}
	}

	@After
	public void close() {
		shell.dispose();
		seen.clear();
	}

	@Test
	public void showsPathThenPageTitle() throws Exception {
		PathEditorInput input = report("a.html", "Alpha", "");
		ReportBrowser editor = open(input);
		// Before the page loads, the part name is the file path.
		assertEquals(input.getPath() + "", editor.getPartName());
		waitFor(() -> "Alpha".equals(editor.getPartName()));
	}

	@Test
	public void hooksClaimOrLetLinksThrough() throws Exception {
		report("stay.html", "Stay", "");
		report("b.html", "Beta", "");
		ReportBrowser editor = open(report("links.html", "Links", "<a id=s href=stay.html>s</a><a id=g href=b.html>g</a>"));
		waitFor(() -> "Links".equals(editor.getPartName()));
		// Drops any locations recorded while links.html was loading.
		seen.clear();
		browser.execute("s.click()");
		// Both hooks see it; the broken one between them is skipped.
		waitFor(() -> seen.size() == 2 && seen.get(1).endsWith("stay.html"));
		browser.execute("g.click()");
		waitFor(() -> "Beta".equals(editor.getPartName()));
		// The history holds links.html and b.html; the claimed stay.html click added no entry.
		assertEquals(2.0, browser.evaluate("return history.length"));
	}

	@Test
	public void followsNewInput() throws Exception {
		ReportBrowser editor = open(report("a.html", "Alpha", ""));
		editor.setInputWithNotify(report("b.html", "Beta", ""));
		waitFor(() -> "Beta".equals(editor.getPartName()));
		// The proxy input is not a PathEditorInput itself but adapts to one.
		editor.setInputWithNotify(proxy(IEditorInput.class, report("c.html", "Gamma", "")));
		waitFor(() -> "Gamma".equals(editor.getPartName()));
		// An input that adapts to nothing leaves the page at c.html.
		editor.setInputWithNotify(proxy(IEditorInput.class, null));
		assertTrue(browser.getUrl().endsWith("c.html"));
	}
}
