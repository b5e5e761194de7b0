/*
 * Stand-in for the browser Java plug-in's JavaScript bridge, which no registry serves. It holds
 * only the members that Assinatura calls; the page window is the applet's AppletContext, which
 * the applet's host (here the page stand-in, pagina.PaginaAssinatura) hands in.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
	/** Calls the page's JavaScript function with these arguments (null for none). */
	public abstract Object call(String methodName, Object[] args);

	/** The window of the page that holds the applet. */
	public static JSObject getWindow(Applet applet)
	{
		return (JSObject) applet.getAppletContext();
	}
}
