/*
 * Immutable carrier for the five parts of a JWE object: header, encrypted key, initialization
 * vector, cipher text and authentication tag. Only the cipher text is required; the other parts
 * may be null.
 */
package jwe;

import com.cardinalcommerce.dependencies.internal.nimbusds.jose.JWEHeader;
import com.cardinalcommerce.dependencies.internal.nimbusds.jose.util.Base64URL;

public final class JweComponents {

	public final JWEHeader header;

	public final Base64URL encryptedKey;

	public final Base64URL initVector;

	public final Base64URL authTag;

	public final Base64URL cipherText;

	/**
	 * The argument order puts cipherText before authTag, unlike the field order.
	 */
	public JweComponents(JWEHeader header, Base64URL encryptedKey, Base64URL initVector, Base64URL cipherText, Base64URL authTag) {
		this.header = header;
		this.encryptedKey = encryptedKey;
		this.initVector = initVector;

		if (cipherText == null)
			throw new IllegalArgumentException("The cipher text must not be null");

		this.cipherText = cipherText;
		this.authTag = authTag;
	}
}
