/*
 * Unchecked exception for a file that exists but cannot be deleted.
 */
package br.gov.obletor.icp.jni;

@SuppressWarnings("serial")
public class FileUndeletableException extends RuntimeException {
    public FileUndeletableException () {
        super ();
    }
    
    public FileUndeletableException (String msg) {
        super (msg);
    }
}
