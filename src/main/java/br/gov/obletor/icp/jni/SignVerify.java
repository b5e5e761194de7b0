package br.gov.obletor.icp.jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Classe construída para assinar mensagens com certificados digitais.
 * </p>
 * 
 * <p>
 * Para utilizar essa classe, deve ser instanciada e utilizado seus métodos.
 * </p>
 * 
 * <p>
 * Exemplos:
 * </p>
 * <p>
 * SignVerify sv = new SignVerify();
 * </p>
 * <p>
 * strLocalSignature = sv.SignMessage("CLIENTE A", "AC CAIXA", "Mensagem dinâmica da originação de produtos");<br>
 * bStatus = sv.VerifyMessage (strLocalSignature);
 * </p>
 */
public class SignVerify implements ISignVerify 
{
	/**
	 * Native certificate-list handle; 0 means no list is loaded. It is set back to 0 after each
	 * free, so the next call loads a fresh list.
	 */
	private int iCertHandle;
	private static final String _strCertificateStore = "MY";
	
	/**
	 * Construtor básico da classe para assinar mensagens com certificados digitais. Extrai e carrega a biblioteca nativa.
	 * 
	 * @throws UnsatisfiedLinkError
	 */
	public SignVerify () throws UnsatisfiedLinkError, IOException
	{
		// An undeletable library copy only prints a trace. Construction then goes on without
		// loading, so native calls work only if the library was already loaded in this JVM.
		try { this.UpdateDllFile (); }
		catch (FileUndeletableException ex) { ex.printStackTrace (); }
	}

	/**
	 * Substitui a biblioteca nativa no diretório do usuário pela versão contida no pacote e a carrega.
	 * 
	 * @throws IOException 
	 * @throws UnsatisfiedLinkError 
	 */
	private void UpdateDllFile () throws IOException, UnsatisfiedLinkError
	{
		int totalRead; //Total read from InputStream.
		byte[] contents; //Data from inputStream.
		FileOutputStream fos; //Output.
		InputStream resourcein; //Input
		String strLibraryFullName;
		String strUserProfile = System.getProperty ("user.home");
		
		strLibraryFullName = strUserProfile + "/signver.dll";			
		File file = new File (strLibraryFullName);
		
		// The existing copy is removed first so that the packaged library replaces it.
		if (file.exists () && !file.delete ()) {
			throw new FileUndeletableException ("Não foi possível deletar o arquivo: " +
					strLibraryFullName);
		}
		
		// The library is loaded only when this call creates the file. If createNewFile returns
		// false, nothing is loaded.
		if (file.createNewFile ()) {
			resourcein = SignVerify.class.getClassLoader ().getResourceAsStream ("br/gov/obletor/icp/lib/signver.dll");
			contents = new byte [10240];

			fos = new FileOutputStream (file);
			try {
				while (true) {
					// read returns -1 at end of stream, which ends the copy loop. The 10240-byte
					// buffer is reused for each chunk.
					totalRead = resourcein.read (contents);
					if (totalRead <= 0) {
						break;
					}
					fos.write (contents , 0 , totalRead);
				}
			} finally {
				fos.close ();
				resourcein.close ();
			}
			// System.load needs an absolute path, here built from user.home.
			System.load (strLibraryFullName);
		}
	}

	/**
	 * Assina uma string enviada como parâmetro com o primeiro certificado cujo Subject e Issuer contêm os textos informados.
	 * 
	 * @param strSubjectSearch
	 * @param strIssuerSearch
	 * @param strBuffer
	 * @return          a assinatura gerada, ou null se nenhum certificado compatível for encontrado.
	 */
	public String SignMessage (String strSubjectSearch, String strIssuerSearch, String strBuffer)
	{
		int i;
		int iCertificateCount;
		
		String strHexSignature;
		String sub = null;
		String iss = null;

		// A handle kept from an earlier call is reused instead of reloading the store.
		if (0 == this.iCertHandle)
		{
			// Load the certificates in the specified store.
			this.iCertHandle = this.NativeLoadCertificateList (strSubjectSearch, SignVerify._strCertificateStore);
			if (0 == this.iCertHandle) {
				return null;
			}
		}
		
		iCertificateCount = this.NativeGetCertificateCount (this.iCertHandle);
		// An empty list is freed at once so that the next call reloads it.
		if (iCertificateCount == 0)
		{
			this.NativeFreeCertificateHandle (this.iCertHandle);
			this.iCertHandle = 0;
			return null;
		}

		// Matching is a case-insensitive substring test, and the first certificate that matches
		// both texts is used. An empty search text matches every certificate, and a null one
		// throws.
		strSubjectSearch = strSubjectSearch.toUpperCase ();
		strIssuerSearch = strIssuerSearch.toUpperCase ();

		for (i = 0; i < iCertificateCount; i++)
		{
			// Get the subject's name for each certificate
			sub = this.NativeGetSignerInfo (this.iCertHandle, i).toUpperCase ();
			// Get the issuer's name for each certificate
			iss = this.NativeGetIssuerInfo (this.iCertHandle, i).toUpperCase ();

			if (sub.indexOf (strSubjectSearch) >= 0 && iss.indexOf (strIssuerSearch) >= 0)
				break;
		}

		// The loop ended without a break, so no certificate matched. The handle stays loaded for
		// the next call.
		if (i == iCertificateCount)
			return null;

		//O certificado para a assinatura digital da transação foi encontrado.
		strHexSignature = this.NativeSignMessage (this.iCertHandle, i, false, strBuffer);

		// The handle is freed after signing, so the next call reloads the store.
		this.NativeFreeCertificateHandle (this.iCertHandle);
		this.iCertHandle = 0;

		return strHexSignature;
	}

	/**
	 * Verifica a assinatura de uma mensagem.
	 * 
	 * @param strSignature
	 * @return          um valor lógico contendo "true" para o processamento de verificação ocorreu com sucesso e "false" para o processo de verificação ocorreu com falhas.
	 * @throws Exception
	 */
	public boolean VerifyMessage (String strSignature) throws Exception
	{
		return this.NativeVerifyMessage (SignVerify._strCertificateStore, strSignature);
	}

	/**
	 * Carrega a lista de certificados digitais do repositório informado.
	 * 
	 * @param strSubjectSearch
	 * @param strCertificateStore
	 * @return          um inteiro contendo o Handle da lista de certificados, ou 0 caso não tenha sido carregada.
	 */
	private native int NativeLoadCertificateList (String strSubjectSearch, String strCertificateStore);

	private native int NativeGetCertificateCount (int iCertHandle);

	private native String NativeGetSignerInfo (int iCertHandle, int iCertificateIndex);

	private native String NativeGetIssuerInfo (int iCertHandle, int iCertificateIndex);

	/**
	 * Assina uma mensagem enviada como parâmetro com o certificado digital da posição informada.
	 * 
	 * @param iCertHandle
	 * @param iCertificateIndex
	 * @param bAttached
	 * @param strBuffer
	 * 
	 * @return          a assinatura gerada.
	 */
	private native String NativeSignMessage (int iCertHandle, int iCertificateIndex, boolean bAttached, String strBuffer);

	private native boolean NativeVerifyDetachedMessage (String strMessage, String strSignature, String strCAName);

	private native boolean NativeVerifyMessage (String strCertificateStore, String strSignature);

	/**
	 * Libera o Handle da lista de certificados.
	 * 
	 * @param iCertHandle
	 */
	private native void NativeFreeCertificateHandle (int iCertHandle);
}
