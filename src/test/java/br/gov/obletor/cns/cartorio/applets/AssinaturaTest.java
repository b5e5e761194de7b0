/*
 * Runs the Assinatura applet in a PaginaAssinatura window whose call override records every page
 * function the applet invokes in chamadas before answering as usual, so each test can assert on
 * that sequence and on the buttons' state. abrir must run first because it creates the applet and
 * the window that botao, clicar and fechar use. Applet parameters come from system properties,
 * since the page's getParameter reads System.getProperty. Those properties are JVM-wide, so fechar
 * clears them after each test.
 */
package br.gov.obletor.cns.cartorio.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import pagina.PaginaAssinatura;

/** Assinatura in the page stand-in, signing with the test store src/test/stores/MY. */
public class AssinaturaTest
{
	private static final String ERRO_401 = "Falha na assinatura digital, na verificação da assinatura ou na configuração da conexão segura.";

	private final List<String> chamadas = new ArrayList<String>();
	private Assinatura applet;
	private JFrame janela;

	private void abrir(String... dados) throws Exception
	{
		applet = new Assinatura();
		janela = new PaginaAssinatura(applet, dados)
		{
			@Override
			public Object call(String funcao, Object[] args)
			{
				// Each entry is the function name alone when there are no arguments, else the
				// name, a colon and the first argument; an empty signature therefore shows as
				// "AceitarContrato:".
				chamadas.add(funcao + (args == null ? "" : ":" + args[0]));
				// Delegating keeps jsGetSubject, jsGetCnIssuer and jsGetAssinarString answering
				// from dados, and keeps the page's own check of a signature after AceitarContrato.
				return super.call(funcao, args);
			}
		}.abrir();
	}

	/**
	 * Depth-first search through nested containers for the first button whose text matches
	 * exactly; returns null when none matches.
	 */
	private AbstractButton botao(Container dentro, String texto)
	{
		for (Component c : dentro.getComponents())
		{
			if (c instanceof AbstractButton && texto.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			AbstractButton achado = c instanceof Container ? botao((Container) c, texto) : null;
			if (achado != null)
				return achado;
		}
		return null;
	}

	private void clicar(final String texto) throws Exception
	{
		// Waits for the click to run on the event thread, because the tests read chamadas and the
		// button states as soon as this returns.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { botao(applet.getContentPane(), texto).doClick(); } });
	}

	@After
	public void fechar()
	{
		// Clears both properties a test may set, so they cannot reach the next test's applet
		// through getParameter.
		System.clearProperty("nomebotaoAssinar");
		System.clearProperty("classeAssinatura");
		janela.dispose();
	}

	@Test
	public void iniciaNaPaginaComOsRotulosDaTag() throws Exception
	{
		// The applet reads this parameter for its sign button's label, and the test then finds a
		// showing button with that text.
		System.setProperty("nomebotaoAssinar", "Assinar");
		abrir("cliente a", "ac caixa", "Termo");
		assertEquals("[appletstarted]", chamadas.toString());
		assertTrue(applet.getAppletStart());
		assertTrue(botao(applet.getContentPane(), "Assinar").isShowing());
		assertFalse(botao(applet.getContentPane(), "Visualizar Erro").isVisible());
	}

	@Test
	public void aceitarAssinaEEntregaAssinaturaVerificavel() throws Exception
	{
		// This subject and issuer match one certificate in the store, so signing succeeds.
		abrir("cliente a", "ac caixa", "Termo de adesão");
		clicar("Aceitar Termo");
		String ultima = chamadas.get(chamadas.size() - 1);
		assertTrue(ultima.startsWith("AceitarContrato:30"));
		// The signature is taken from the recorded AceitarContrato argument and checked against
		// the same text.
		assertTrue(applet.getVerify("Termo de adesão", ultima.substring("AceitarContrato:".length())));
		assertFalse(botao(applet.getContentPane(), "Aceitar Termo").isEnabled());
	}

	@Test
	public void aceitarSemCertificadoDevolveVazioEReabilitaOsBotoes() throws Exception
	{
		// No certificate has both this subject and this issuer (SignVerifyTest shows SignMessage
		// returning null), so the page receives an empty signature.
		abrir("cliente a", "ac outra", "Termo");
		clicar("Aceitar Termo");
		assertEquals("AceitarContrato:", chamadas.get(chamadas.size() - 1));
		assertTrue(botao(applet.getContentPane(), "Aceitar Termo").isEnabled());
		assertTrue(botao(applet.getContentPane(), "Não Aceitar Termo").isEnabled());
	}

	@Test
	public void recusarAvisaAPagina() throws Exception
	{
		abrir("cliente a", "ac caixa", "Termo");
		clicar("Não Aceitar Termo");
		assertEquals("naoaceitarcontrato", chamadas.get(chamadas.size() - 1));
	}

	@Test
	public void falhaAoAssinarAlertaMostraOLogEReabilitaOsBotoes() throws Exception
	{
		// Points the applet at a class the test expects to fail, which drives the error path:
		// alert, empty AceitarContrato and the error log.
		System.setProperty("classeAssinatura", "br.gov.obletor.icp.jni.Inexistente");
		abrir("cliente a", "ac caixa", "Termo");
		clicar("Aceitar Termo");
		assertEquals("[appletstarted, jsGetSubject, jsGetCnIssuer, jsGetAssinarString, alert:" + ERRO_401 + ", AceitarContrato:]", chamadas.toString());
		AbstractButton log = botao(applet.getContentPane(), "Visualizar Erro");
		assertTrue(log.isShowing() && log.getWidth() > 0);
		assertTrue(applet.textArea.getText().contains("LOG de erro:\n"));
		assertTrue(applet.textArea.getText().contains("Assinatura.getAssinatura("));
		assertTrue(botao(applet.getContentPane(), "Aceitar Termo").isEnabled());
	}

	@Test
	public void paginaAssinaPeloMetodoEVerifica() throws Exception
	{
		// The page's answers go unused here, because the text, subject and issuer are passed to
		// getAssinatura directly.
		abrir("", "", "");
		String assinatura = applet.getAssinatura("cliente b", "ac outra", "Termo");
		assertNotNull(assinatura);
		assertTrue(applet.getVerify("Termo", assinatura));
	}

	@Test
	public void verificarAntesDeAssinarAlertaEDevolveFalse() throws Exception
	{
		abrir("", "", "");
		// No signature has been made yet, so verification fails and the page is alerted.
		assertFalse(applet.getVerify("Termo", "00"));
		assertEquals("alert:" + ERRO_401, chamadas.get(chamadas.size() - 1));
	}
}
