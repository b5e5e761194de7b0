/*
 * SignMessage takes a subject, an issuer and a text, and returns a signature string or null when
 * no certificate matches. VerifyMessage checks that string.
 */
package br.gov.obletor.icp.jni;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs against the test store src/test/stores/MY (SIGNVER_STORES, set by the build). */
public class SignVerifyTest
{
	@Test
	public void assinaEVerificaERecusaAssinaturaAlterada() throws Exception
	{
		SignVerify sv = new SignVerify();
		String assinatura = sv.SignMessage("cliente a", "ac caixa", "Termo de adesão");
		assertTrue(sv.VerifyMessage(assinatura));

		int ultimo = assinatura.length() - 1;
		// Swaps the last character between '0' and another digit, so the altered string always
		// differs from the signature.
		String alterada = assinatura.substring(0, ultimo) + (assinatura.charAt(ultimo) == '0' ? '1' : '0');
		assertFalse(sv.VerifyMessage(alterada));
	}

	@Test
	public void sujeitoEEmissorDevemCasarNoMesmoCertificado() throws Exception
	{
		SignVerify sv = new SignVerify();
		// Both names must fit a single certificate, so this pair yields null.
		assertNull(sv.SignMessage("cliente a", "ac outra", "Termo"));
		assertNotNull(sv.SignMessage("cliente b", "ac outra", "Termo"));
	}
}
