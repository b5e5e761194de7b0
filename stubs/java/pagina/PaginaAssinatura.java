/*
 * Stand-in for the notary's web page and the browser's Java plug-in that host Assinatura. It is
 * the applet's AppletStub and AppletContext, and so the window that JSObject.getWindow finds.
 * The applet tag's parameters are system properties (-Dname=value); the page's jsGetSubject,
 * jsGetCnIssuer and jsGetAssinarString answer the three command-line arguments; the other page
 * functions print one line each, and after AceitarContrato with a signature the page checks it
 * with the applet's getVerify, as the page's script would.
 */
package pagina;

import br.gov.obletor.cns.cartorio.applets.Assinatura;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class PaginaAssinatura extends JSObject implements AppletStub, AppletContext
{
	private final Assinatura applet;
	private final String[] dados;

	/** dados: the subject, the issuer and the text that the page hands the applet. */
	public PaginaAssinatura(Assinatura applet, String... dados)
	{
		this.applet = applet;
		this.dados = dados;
	}

	public static void main(String[] args) throws Exception
	{
		new PaginaAssinatura(new Assinatura(), args).abrir().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/** Loads the applet into a window as the plug-in does: stub, init, show, start. */
	public JFrame abrir()
	{
		JFrame janela = new JFrame("Página de assinatura");
		applet.setStub(this);
		applet.init();
		janela.add(applet);
		janela.setSize(300, 110);
		janela.setVisible(true);
		applet.start();
		return janela;
	}

	@Override
	public Object call(String funcao, Object[] args)
	{
		switch (funcao)
		{
			case "jsGetSubject": return dados[0];
			case "jsGetCnIssuer": return dados[1];
			case "jsGetAssinarString": return dados[2];
		}
		System.out.println(funcao + "(" + (args == null ? "" : Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "))) + ")");
		if (funcao.equals("AceitarContrato") && !"".equals(args[0]))
			System.out.println("getVerify: " + applet.getVerify(dados[2], (String) args[0]));
		return null;
	}

	public String getParameter(String name) { return System.getProperty(name); }
	public AppletContext getAppletContext() { return this; }
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public void appletResize(int width, int height) { }

	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
