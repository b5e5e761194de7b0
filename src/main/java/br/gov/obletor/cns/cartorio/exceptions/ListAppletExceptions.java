package br.gov.obletor.cns.cartorio.exceptions;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 *	Retorna um objeto do tipo String com a descrição completa da exceção.
 */

public class ListAppletExceptions
{

	/**
	 * Loaded once per class loader and shared by all instances. It stays null until the file is
	 * first opened successfully.
	 */
	private static Hashtable tbErros;
	private static String ERRO_FILE = "AppletExceptions.props";

	/**
	 * Recupera a descrição da exceção, como o erro ocorrido e o código do erro.
	 * 
	 * @param cod -
	 *            código da exceção em forma de string.
	 * @return uma descrição da exceção
	 */
	public String getDescription(String cod)
	{
	    String msg = "";

	    try
	    {
	        loadProps(ERRO_FILE);
	        
	        // Unknown codes yield "", which the callers test for.
	        if(tbErros.containsKey(cod))
	            msg = (String) tbErros.get(cod);
	        
	        return msg;
	    }
	    catch(FileNotFoundException e)
	    {
	    	return "Ocorreu um erro na Applet.\n\r" +
	        	   "Erro não pode ser identificado, pois o arquivo com a lista de erros não foi localizado.";
	    }
	    catch(IOException e)
	    {
	        return "Ocorreu um erro na Applet.\n\r" +
	        	   "Erro não pode ser identificado, pois não foi possível ter acesso ao arquivo com a lista de erros.";
	    }
	}

	/**
	 * Carrega um arquivo de configuração com os erros.
	 * 
	 * @param nomeArquivo
	 * 
	 * @throws FileNotFoundException
	 *             O arquivo especificado não foi encontrado.
	 * @throws IOException
	 *             Erro na leitura do arquivo.
	 */
	private void loadProps(String nomeArquivo) throws FileNotFoundException, IOException
	{
	    if (tbErros == null)
	    {
	        // The name is relative, so the file is looked up in this class's package. A missing
	        // file leaves tbErros null, and the load is tried again on the next call.
	        InputStream in = getClass().getResourceAsStream(nomeArquivo);
	        if (in == null)
	            throw new FileNotFoundException(nomeArquivo);

	        // The table is assigned before reading, so a read error partway through keeps a
	        // partial table that is never reloaded.
	        tbErros = new Hashtable();
	      
	        // Uses the platform default charset, which decides how accented descriptions are
	        // decoded.
	        String line;
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        line = br.readLine();
	        
	        while (line != null)
	        {
	            // Splits at the first "=", so values may contain "=". For example, "401=Falha"
	            // stores key "401" with value "Falha". Keys are not trimmed, a repeated key keeps
	            // its last value, and a line without "=", such as a blank one, is skipped.
	            int i = line.indexOf("=");
	            if (i >= 0)
	            {
	                String nome = line.substring(0,i);
	                String valor = line.substring(i + 1,line.length());
	                tbErros.put(nome,valor);
	            }
	            line = br.readLine();
	        }
	        br.close();
	    }
	}
}
