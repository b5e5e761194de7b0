/*
 * Checks that AppletException takes its message from ListAppletExceptions by error code,
 * substitutes parameters and can fill an error log. ListAppletExceptions keeps its table and file
 * name in private static fields. Some tests change these through reflection and restore them in
 * finally, because the state is shared by every test.
 */
package br.gov.obletor.cns.cartorio.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.Test;

public class AppletExceptionTest
{
	@Test
	public void descricaoVemDoArquivoPeloCodigo()
	{
		assertEquals("Ocorreu um erro ao executar a ação do botão.", new AppletException("310").getMessage());
		assertEquals("Descrição do erro 999 não localizada.", new AppletException("999").getMessage());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parametroEntraNoLugarDeCadaPercentS() throws Exception
	{
		// Loads the table first, so tbErros is non-null before the test edits it.
		new ListAppletExceptions().getDescription("401");
		Field campo = ListAppletExceptions.class.getDeclaredField("tbErros");
		campo.setAccessible(true);
		Hashtable<String, String> tabela = (Hashtable<String, String>) campo.get(null);
		tabela.put("998", "Arquivo %s: %s");
		try
		{
			// Each %s gets the same parameter, and "$1" stays literal rather than being read as a
			// group reference.
			assertEquals("Arquivo a$1.txt: a$1.txt", new AppletException("998", "a$1.txt").getMessage());
		}
		finally
		{
			tabela.remove("998");
		}
	}

	@Test
	public void linhaSemIgualNoArquivoEIgnorada() throws Exception
	{
		Field arquivo = ListAppletExceptions.class.getDeclaredField("ERRO_FILE");
		Field tabela = ListAppletExceptions.class.getDeclaredField("tbErros");
		arquivo.setAccessible(true);
		tabela.setAccessible(true);
		Object carregada = tabela.get(null);
		arquivo.set(null, "ComLinhaEmBranco.props");
		// With the table set to null, the next getDescription reads the swapped file.
		tabela.set(null, null);
		try
		{
			assertEquals("Erro do botão", new ListAppletExceptions().getDescription("310"));
		}
		finally
		{
			arquivo.set(null, "AppletExceptions.props");
			tabela.set(null, carregada);
		}
	}

	@Test
	public void construtorComBotaoMostraOBotaoEPreencheOLog()
	{
		JButton botao = new JButton("Visualizar Erro");
		botao.setVisible(false);
		JTextArea log = new JTextArea();
		// Besides the message, this form shows the hidden button and writes the browser text and
		// the cause's stack trace into the log.
		AppletException ex = new AppletException("401", new Exception("falha"), botao, log, "Nome Browser: TESTE\n");
		assertTrue(botao.isVisible());
		assertTrue(ex.getMessage().startsWith("Falha na assinatura digital"));
		assertTrue(log.getText().contains("Nome Browser: TESTE\n"));
		assertTrue(log.getText().contains("LOG de erro:\n" + AppletExceptionTest.class.getName()));
	}
}
