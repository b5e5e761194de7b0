/*
 * Contract pairing message signing, by certificate subject and issuer search, with signature
 * verification.
 */
package br.gov.obletor.icp.jni;

public interface ISignVerify 
{
	public String SignMessage (String strSubjectSearch, String strIssuerSearch, String strBuffer);
	public boolean VerifyMessage (String strSignature) throws Exception;
}
