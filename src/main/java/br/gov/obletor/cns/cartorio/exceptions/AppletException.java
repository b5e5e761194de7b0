package br.gov.obletor.cns.cartorio.exceptions;

import br.gov.obletor.cns.cartorio.publico.utils.StringUtils;

import javax.swing.JButton;
import javax.swing.JTextArea;

/**
 * An error whose message is looked up by code in ListAppletExceptions. getMessage returns that
 * description, not the wrapped exception's text.
 */
public class AppletException extends Exception
{

	private String message;
	private String messageError;

	public AppletException() {
	}

	/**
	 * Construtor com parametros. Serve para fazer uma chamada dos erros da classe ListAppletExceptions, a fim de complementar a descriçao dos mesmos.
	 * @param code - Codigo do erro.
	 * @param exception - Classe exception.
	 */
	public AppletException(String code, Throwable exception)
	{
	    System.out.println("Exceção ocorrida:" + code);
	    System.out.println(exception.getMessage());
	    exception.printStackTrace();
	    ListAppletExceptions list = new ListAppletExceptions();

	    // getDescription returns "" for an unknown code, so this falls back to a generic "not
	    // found" text. The lookup runs twice.
	    if(!(list.getDescription(code).equalsIgnoreCase("")))
	    {
	        setMessage(list.getDescription(code));
	    }
	    else
	    {
	        setMessage("Descrição do erro "+ code + " não localizada.");
	    }
	}
	
	/**
	 * Construtor com parametros. Serve para fazer chamada dos erros da classe ListAppletExceptions, a fim de complementar a descrição dos mesmos.
	 * @param code - Codigo do erro.
	 * @param exception - Classe exception.
	 */
	public AppletException(String code, Throwable exception, JButton btnLog, JTextArea textArea,String dadosBrowser)
	{
	    System.out.println("Exceção ocorrida:" + code);
	    System.out.println(exception.getMessage());
	    exception.printStackTrace();
	    
	    ListAppletExceptions list = new ListAppletExceptions();

	    if(!(list.getDescription(code).equalsIgnoreCase("")))
	    {
	        setMessage(list.getDescription(code));
	    }
	    else
	    {
	        setMessage("Descrição do erro "+ code + " não localizada.");
	    }

	    // Side effects on the caller's UI: the log button is shown, and textArea is replaced with
	    // system details followed by this stack trace.
	    btnLog.setVisible(true);
	    
	    setMessageError(exception, dadosBrowser);
	    textArea.setText(getMessageError());
	    textArea.setEditable(true);
	}

	
	/**
	 * Construtor com parametros. Serve para fazer uma chamada dos erros da classe ListAppletExceptions, a fim de complementar a descrição dos mesmos.
	 * 
	 * @param code
	 *            Codigo do erro.
	 */
	public AppletException(String code)
	{
		ListAppletExceptions list = new ListAppletExceptions();

		if(!(list.getDescription(code).equalsIgnoreCase("")))
		{
			System.out.println(list.getDescription(code));
			setMessage(list.getDescription(code));
		}
		else
		{
			setMessage("Descrição do erro "+ code + " não localizada.");
		}
	  
	}

	
	/**
	 * Construtor com dois parâmetros.	  
	 * 
	 * @param code
	 *            Codigo do erro.
	 * @param param
	 *            Substitui no erro o %s por este valor.
	 */
    public AppletException(String code,
                           String param)
    {
        ListAppletExceptions list = new ListAppletExceptions();
        
        String msg = list.getDescription(code);
        // This constructor has no fallback for an unknown code, so msg is "" before the
        // substitution.
        msg = StringUtils.replaceAll(msg,"%s",param); 
        
        setMessage(msg);
    }

	/**
	 * Retorna a Descrição do erro.
	 * 
	 * @return a descrição do erro definida no construtor.
	 */

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String string)
	{
		message = string;
	}
	
	/**
	 * Builds the header of the error log, with dadosBrowser inserted between the OS version and
	 * the JRE version. Example line: "Sistema Operacional: WINDOWS XP".
	 */
	private String strDetalheSistema(String dadosBrowser) {
	    
	    String strDetalhe = "";
	    strDetalhe+="Para copiar, basta selecionar todo conteudo com o mouse. \n";
	    strDetalhe+="Selecione as teclas CRTL+C, colando o conteudo no bloco de notas.\n\n ";

	    strDetalhe+="--------------------------------------------------------------------------\n";
        strDetalhe+="Usuario: " + System.getProperty("user.name").toUpperCase();
        strDetalhe+=("\n");
        strDetalhe+="Diretório UsuArio: " + System.getProperty("user.home").toUpperCase();
        strDetalhe+=("\n");        
        strDetalhe+="Sistema Operacional: " + System.getProperty("os.name").toUpperCase();
        strDetalhe+=("\n");
        strDetalhe+="Versão do SO: " + System.getProperty("os.version").toUpperCase();
        strDetalhe+=("\n");
        strDetalhe+=dadosBrowser;
        strDetalhe+=("\n");        
        strDetalhe+="Versão da JRE: " + System.getProperty("java.version").toUpperCase();
        strDetalhe+=("\n");
        strDetalhe+="--------------------------------------------------------------------------\n";
        strDetalhe+="LOG de erro:\n";
        
        return strDetalhe;
    }
	
	public String getMessageError() {
		return messageError;
	}
	
	public void setMessageError(Throwable e, String dadosBrowser) 
	{
		// Writes one frame per line in throw order; causes of e are not included. Example: a
		// 3-frame trace adds 3 lines after "LOG de erro:".
		StackTraceElement[] stack = e.getStackTrace();
		StringBuffer stackTrace = new StringBuffer();
		for (int i=0; i<stack.length; i++){
			stackTrace.append(stack[i].toString());
			stackTrace.append("\n");
		}
		messageError = strDetalheSistema(dadosBrowser) + stackTrace.toString();
	}
}
