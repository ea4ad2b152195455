package app.pem2;

import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class PemKeys {

    // Creates a converter once when the class is loaded; the instance is not kept.
    static {
        // Runs only for its side effect at class load; a failure here aborts class loading.
        new JcaPEMKeyConverter();
    }

    /**
     * Holds only the static initializer; no instances are created.
     */
    private PemKeys() {
    }
}
