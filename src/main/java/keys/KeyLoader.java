/*
 * Contract for building Java security keys from a private-key source or an algorithm pair, failing
 * with IOException.
 */
package keys;

import asn1.AlgorithmPair;
import keyinfo.PrivateKeySource;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface KeyLoader {
    PrivateKey loadPrivateKey(PrivateKeySource source) throws IOException;
    PublicKey loadPublicKey(AlgorithmPair pair) throws IOException;
}
