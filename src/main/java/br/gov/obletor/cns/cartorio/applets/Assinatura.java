package br.gov.obletor.cns.cartorio.applets;

import br.gov.obletor.cns.cartorio.exceptions.AppletException;
import br.gov.obletor.icp.jni.ISignVerify;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

/**
 * Applet with accept and decline buttons. It signs text supplied by the page through JavaScript
 * and passes the result to the page's AceitarContrato function. Errors are shown with alert, and
 * their detail is kept in textArea for the Visualizar Erro button.
 */
public class Assinatura extends JApplet implements ActionListener
{
	/**
	 * This field is never set to true in this class, so getParameter always reads the applet tag.
	 */
	private boolean isStandalone = false;
    private boolean appletStart = false;
	protected ISignVerify objSign = null;
	
	// Botoes de assinar e cancelar
	private JButton btnAssinar,btnCancelar,btnLogErro;
	// Nome dos botoes de assinar 
	private String nomeBotaoAssinar,nomeBotaoCancelar,classeAssinatura;
    //Fonte do botao 
    private Font FonteBotao = new Font("Arial",Font.PLAIN,11); 
    
    String strNomeBrowser;
    String strVersaoBrowser;   
    
    // modelo de log de erros da Classe AppletException.
    JTextArea textArea = new JTextArea(40, 55);
	
	public void init(){
	    
        // Tag parameters override these defaults. classeAssinatura must name a class that
        // implements ISignVerify and has a public no-argument constructor.
        nomeBotaoAssinar  = getParameter("nomebotaoAssinar", "Aceitar Termo");
        nomeBotaoCancelar = getParameter("nomebotaoCancelar", "Não Aceitar Termo");
        classeAssinatura  = getParameter("classeAssinatura", "br.gov.obletor.icp.jni.SignVerify");

        // The empty defaults keep the toUpperCase calls in dadosBrowser from failing when a
        // parameter is missing.
        strNomeBrowser   = getParameter("PARAM_NOME_BROWSER", "");
        strVersaoBrowser = getParameter("PARAM_VERSAO_BROWSER", "");          
    
        System.out.println("---------------------------------------------");            
        System.out.println("strNOMEBrowser:>" + strNomeBrowser);
        System.out.println("strVersaoBrowser:" + strVersaoBrowser);
        System.out.println("---------------------------------------------");                    
        
        JPanel centroPanel = new JPanel();
        centroPanel.setBounds(0,0,240,30);
        centroPanel.setBackground(Color.WHITE);

        //Criando Botoes         
        btnAssinar = new JButton(nomeBotaoAssinar);
        btnAssinar.setFont(FonteBotao);
        btnAssinar.setBackground(Color.LIGHT_GRAY);
        
        btnCancelar = new JButton(nomeBotaoCancelar);
        btnCancelar.setFont(FonteBotao);
        btnCancelar.setBackground(Color.LIGHT_GRAY);

        centroPanel.add(btnAssinar);
        centroPanel.add(btnCancelar);

    	Container cp = getContentPane();
    	cp.add(centroPanel);
        cp.setBounds(0,0,300,20);              
        cp.setLayout(null);
        
        btnAssinar.setBounds(0,0,100,20);
        btnCancelar.setBounds(140,0,120,20);           
        
        btnLogErro = new JButton("Visualizar Erro");
        btnLogErro.setBounds(0,35,150,20);
        btnLogErro.setVisible(false);
        add(btnLogErro);
        btnLogErro.addActionListener(this);

        setBackground(Color.WHITE); 
        setForeground(Color.WHITE);              
    	
    	//Adicionar Ações nos botoes
		btnAssinar.addActionListener(this);
		btnCancelar.addActionListener(this);
        
        // Instala o contexto SSL padrao das conexoes HTTPS.
        instalarContextoSSL();
	}

    private void setAppletStart(boolean value) {
        appletStart = value;
    }

    /**
     * 
     * Método à obter o estado do applet
     *
     * @return true se o applet ja foi iniciado
     */
    public boolean getAppletStart() {
        return appletStart;
    }

    public Assinatura() throws AppletException{
    }
    
    /**
     * 
     * Chamado pelo browser após uma chamado o metodo init()
     *
     */
	public void start()
	{
        // The page must define appletstarted. If this call throws, appletStart stays false.
        JSObject win = JSObject.getWindow(this);  
        win.call("appletstarted", null);
        setAppletStart(true);
	}

    /** Read Parameter from the applet tag of HTML, if not
     *  present in tag, look them up in the system properties
     */
    private String getParameter(String key, String def) {
      return isStandalone ? System.getProperty(key, def) :
        (getParameter(key) != null ? getParameter(key) : def);
    }
	
    /**
     * 
     * Esse método é utilizado para assinar um documento Texto - String.
     * @param cnSubject
     * @param cnIssuer
     * @param assinarString
     */
	public String getAssinatura(String cnSubject,String cnIssuer, String assinarString)
	{
		try
		{
		    // The signer is created on first use and then reused by later calls and by getVerify.
		    if(objSign == null)
		    {
		        objSign = (ISignVerify) Class.forName(classeAssinatura).newInstance();
		    }

		    if(objSign == null) return null;
		    
		    return objSign.SignMessage(cnSubject,cnIssuer,assinarString);		
		}
		catch(Exception ex)
		{
		    JSObject win = JSObject.getWindow(this);
            AppletException ec = new AppletException("401",ex,btnLogErro,textArea,dadosBrowser());
	        win.call("alert", new String[] {ec.getMessage()});  
		}
		// Reached only after a caught exception: null, as when no signature is made.
		return null;
	}
	
	/**
	 * 
	 * Método utilizado à fazer validação da assinatura.
	 */
    public boolean getVerify(String contrato, String assinatura)
    {
        try
        {
            // Expects objSign to have been created by an earlier getAssinatura call. The contrato
            // argument is not used.
            return objSign.VerifyMessage(assinatura);
        }
    	catch(Exception ex)
    	{
    		 JSObject win = JSObject.getWindow(this);
    		 AppletException ec = new AppletException("401",ex,btnLogErro,textArea,dadosBrowser());
    	     win.call("alert", new String[] {ec.getMessage()});  
    	}
    	return false;
    }
    
    // Create an SSL context with the platform's default trust managers
    // which validate the certificate chains presented.
    private void instalarContextoSSL(){
    	
        // Install the default trust managers
            SSLContext sc;
    	try {
    		// Passing null key and trust managers makes init use the platform defaults. The
    		// factory becomes the default for every HttpsURLConnection in this JVM.
    		sc = SSLContext.getInstance("SSL");
    		sc.init(null, null, new SecureRandom());
    		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    	}
    	catch(Exception e) {
        // Built only for its side effects: console logging, filling textArea and showing
        // btnLogErro.
        AppletException ec = new AppletException("401",e,btnLogErro,textArea,dadosBrowser());		
    	}
    }	

	/**
	 * 
	 * Eventos de Botoes
	 */
	public void actionPerformed(ActionEvent evt){
		
		JButton source = (JButton)evt.getSource();
        JSObject win = JSObject.getWindow(this);

        try
		{
			if(source == btnAssinar)
			{
				// Both buttons stay disabled while signing. They are re-enabled on a null result,
				// which getAssinatura also returns after a caught signing error, or an exception here.
				btnAssinar.setEnabled(false);
				btnCancelar.setEnabled(false);
			     
                // Recuperar da pagina os dados da assinatura.
                String cnSubject       = (String)win.call("jsGetSubject", null);
			    String cnIssuer        = (String)win.call("jsGetCnIssuer", null);
				String assinarString   = (String)win.call("jsGetAssinarString", null);
                
                String strAssinado = getAssinatura(cnSubject,cnIssuer,assinarString);
				
				if(strAssinado == null)
				{
					btnAssinar.setEnabled(true); 
					btnCancelar.setEnabled(true); 
					strAssinado="";
				}
               	
			    //AceitarContrato
				win.call("AceitarContrato", new String[] {strAssinado});  
			}
			else if(source == btnCancelar)
			{
			    //naoaceitarcontrato
				win.call("naoaceitarcontrato", null);
			}
			else if(source == btnLogErro)
			{
				visualizarErro();
			}
		}
		catch(Exception e)
		{
		    // Re-enabling both buttons lets the user try again after a JavaScript or signing
		    // failure.
		    AppletException ec = new AppletException("310",e,btnLogErro,textArea,dadosBrowser());
		    //desbloqueando os botoes de assinatura, se houver erro
		    btnAssinar.setEnabled(true);
		    btnCancelar.setEnabled(true);
		    win.call("alert", new String[] {ec.getMessage()});  
		}
	}
	
	
    /**
     * 
     * Método utilizado à visualiza log de erros ocorridos.
     */
    private void visualizarErro() {
	    JScrollPane scrollPane = new JScrollPane(textArea);
        // textArea holds only the latest error, because each AppletException replaces its text.
        JOptionPane.showMessageDialog(null, scrollPane);
	}	
	
    
    //Resgatar conteudo.
    private String dadosBrowser(){
        // define se o botao é visivel.
        btnLogErro.setVisible(true);
        // Repaints at once so the log button just made visible is drawn.
        Graphics g = getGraphics();
        paintAll(g);
        if(g != null) g.dispose();
        repaint();
            
        String strDados = "Nome Browser: "+ strNomeBrowser.toUpperCase() + "\n";
        strDados+= "Versão Browser: "+ strVersaoBrowser.toUpperCase() +"\n";
        return strDados;
    }
}
