package br.gov.obletor.cns.cartorio.publico.utils;

/**
 * Rotinas de texto.
 */
public class StringUtils
{
	/**
	 * Substitui cada ocorrência do texto literal (não uma expressão regular) por outro.
	 * 
	 * @param texto - texto original.
	 * @param procurado - texto a substituir.
	 * @param novo - texto que entra no lugar.
	 * @return o texto com as substituições.
	 */
	public static String replaceAll(String texto, String procurado, String novo)
	{
		return texto.replace(procurado, novo);
	}
}
