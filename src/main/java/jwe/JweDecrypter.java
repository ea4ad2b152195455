/*
 * Extends JweOperation with one decrypt method that returns a boolean and signals failure through
 * JOSEException.
 */
package jwe;

import com.cardinalcommerce.a.setOnKeyListener;
import com.cardinalcommerce.dependencies.internal.nimbusds.jose.JOSEException;
import com.cardinalcommerce.dependencies.internal.nimbusds.jose.util.Base64URL;

import crypto.JweOperation;

public interface JweDecrypter extends JweOperation {
	
	public boolean decrypt(setOnKeyListener params, byte[] bytes, Base64URL encoded)
			throws JOSEException;
}
