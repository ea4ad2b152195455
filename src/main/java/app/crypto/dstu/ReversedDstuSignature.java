/*
 * A variant of Dstu4145Signature whose signature octets are in reverse byte order. Signing
 * reverses the parent's output, and verifying reverses the input back before delegating. Digest
 * and signer handling are inherited unchanged.
 */
package app.crypto.dstu;

import crypto.Asn1Decoder;
import crypto.Asn1EncodedSignature;
import crypto.Asn1OctetSignature;

import java.io.IOException;
import java.security.SignatureException;

public class ReversedDstuSignature
        extends Dstu4145Signature {
    /**
     * Reverses in place; for length 5 it swaps 0 with 4 and 1 with 3 and leaves index 2 where it
     * is.
     */
    private static void reverse(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            byte tmp = bytes[i];
            bytes[i] = bytes[bytes.length - 1 - i];
            bytes[bytes.length - 1 - i] = tmp;
        }
    }

    @Override
    public byte[] engineSign()
            throws SignatureException {
        byte[] sig = super.engineSign();
        // The parent's encoded result is unwrapped, reversed as one block and re-wrapped, so the
        // octets hold r's bytes last-first, followed by s's bytes last-first.
        Asn1OctetSignature ds = Asn1OctetSignature.fromEncoded(sig);
        byte[] rBytes = ds.getOctets();
        reverse(rBytes);
        try {
            return new Asn1EncodedSignature(rBytes).getEncoded();
        } catch (Exception e) {
            throw new SignatureException(e.toString());
        }
    }

    @Override
    public boolean engineVerify(byte[] sigBytes)
            throws SignatureException {
        byte[] rBytes;

        try {
            Asn1OctetSignature ds = (Asn1OctetSignature) Asn1Decoder.fromByteArray(sigBytes);
            rBytes = ds.getOctets();
        } catch (IOException e) {
            throw new SignatureException("error decoding signature bytes.");
        }
        reverse(rBytes);

        try {
            return super.engineVerify(new Asn1EncodedSignature(rBytes).getEncoded());
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureException(e.toString());
        }
    }
}
