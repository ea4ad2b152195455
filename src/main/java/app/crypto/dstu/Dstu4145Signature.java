/*
 * Implements a JCA SignatureSpi for DSTU 4145: update calls feed bytes into a DstuDigest, and sign
 * or verify finishes the hash and passes it to a DstuSigner. engineInitSign or engineInitVerify
 * must run first, because each builds a new digest from a nibble-expanded S-box and sets the
 * signer's mode; digest is null until then. Signatures travel as an ASN.1 octet string holding s
 * and then r in equal halves. Every parameter get or set call throws.
 */
package app.crypto.dstu;

import com.cardinalcommerce.a.DigestSignatureSpi$RIPEMD128;
import com.cardinalcommerce.a.setCCAImageUri;
import com.cardinalcommerce.dependencies.internal.bouncycastle.jcajce.provider.asymmetric.dstu.BCDSTU4145PrivateKey;
import com.cardinalcommerce.dependencies.internal.bouncycastle.jcajce.provider.asymmetric.dstu.BCDSTU4145PublicKey;

import crypto.Asn1Decoder;
import crypto.Asn1EncodedSignature;
import crypto.Asn1OctetSignature;
import crypto.DigestContract;
import crypto.DstuDigest;
import crypto.DstuKeyParams;
import crypto.DstuPrivateKeyMarker;
import crypto.DstuSigner;
import crypto.SignatureContract;
import crypto.SignatureEngine;
import crypto.SignerContract;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import keys.KeyConverter;

public class Dstu4145Signature
        extends SignatureSpi
        implements SignatureContract, SignatureEngine {
    /**
     * A new digest is made by each init call, and it accumulates every byte passed to the update
     * methods.
     */
    public DigestContract digest;
    /**
     * A single signer is reused across inits; each init puts it back into signing or verifying
     * mode.
     */
    public SignerContract signer = new DstuSigner();

    @Override
    public void engineSetParameter(
            String param, Object value) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    public void engineUpdate(
            byte input)
            throws SignatureException {
        digest.update(input);
    }

    @Override
    public void engineSetParameter(
            AlgorithmParameterSpec params) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    public void engineUpdate(
            byte[] b,
            int off,
            int len)
            throws SignatureException {
        digest.update(b, off, len);
    }

    // Splits every byte into its high and low nibble.
    public static byte[] toNibbles(
            byte[] bytes) {
        // The output is always 128 bytes, enough for a 64-byte S-box, and shorter input leaves the
        // tail zero. The & 0xf drops the sign bits that >> copies in from a negative byte, so 0xA7
        // becomes 0x0A then 0x07.
        byte[] b = new byte[128];
        for (int i = 0; i < bytes.length; i++) {
            b[i * 2] = (byte) ((bytes[i] >> 4) & 0xf);
            b[i * 2 + 1] = (byte) (bytes[i] & 0xf);
        }
        return b;
    }

    @Override
    public Object engineGetParameter(
            String param) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    public void engineInitSign(PrivateKey privateKey)
            throws InvalidKeyException {
        setCCAImageUri param = null;

        // Every branch converts the key through KeyConverter and uses the default S-box, so the
        // private key's type does not change the result.
        if (privateKey instanceof BCDSTU4145PrivateKey) {
            param = KeyConverter.generatePrivateKeyParameter(privateKey);
            digest = new DstuDigest(toNibbles(DstuKeyParams.getDefaultSbox()));
        } else if (privateKey instanceof DstuPrivateKeyMarker) {
            param = KeyConverter.generatePrivateKeyParameter(privateKey);
            digest = new DstuDigest(toNibbles(DstuKeyParams.getDefaultSbox()));
        } else {
            param = KeyConverter.generatePrivateKeyParameter(privateKey);
            digest = new DstuDigest(toNibbles(DstuKeyParams.getDefaultSbox()));
        }

        // appRandom is the SignatureSpi field holding the SecureRandom given to initSign(key,
        // random). When it is set, the parameter is wrapped with it in
        // DigestSignatureSpi$RIPEMD128 before the signer sees it.
        SecureRandom appRandom = this.appRandom;
        if (appRandom != null) {
            signer.init(true, new DigestSignatureSpi$RIPEMD128(param, appRandom));
        } else {
            signer.init(true, param);
        }
    }

    @Override
    public void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        setCCAImageUri param = null;

        if (publicKey instanceof BCDSTU4145PublicKey) {
            BCDSTU4145PublicKey pub = (BCDSTU4145PublicKey) publicKey;
            // For this key type the parameter is taken straight from the key object rather than
            // through KeyConverter.
            param = pub.c;
            // Copy of the key's own S-box, or the default one when the key has no parameters.
            byte[] nibblesSbox = pub.e != null
                    ? (pub.e.sbox == null ? null : pub.e.sbox.clone())
                    : DstuKeyParams.getDefaultSbox();
            byte[] nibbles = toNibbles(nibblesSbox);
            digest = new DstuDigest(nibbles);
        } else {
            // Any other public key type goes through KeyConverter and uses the default S-box.
            param = KeyConverter.generatePublicKeyParameter(publicKey);
            byte[] nibbles = toNibbles(DstuKeyParams.getDefaultSbox());
            digest = new DstuDigest(nibbles);
        }

        signer.init(false, param);
    }

    @Override
    public byte[] engineSign()
            throws SignatureException {
        // The hash buffer is sized by digest.getInstance().
        byte[] hash = new byte[digest.getInstance()];
        digest.doFinal(hash, 0);

        try {
            BigInteger[] sig = signer.generateSignature(hash);
            byte[] rv = sig[0].toByteArray();
            byte[] sv = sig[1].toByteArray();
            // BigInteger.toByteArray can add a leading zero sign byte, so r and s may differ in
            // length. l is twice the longer one; for example, r of 32 bytes and s of 33 give l =
            // 66, s fills bytes 0 to 32 and r fills 34 to 65, leaving byte 33 zero.
            int l = (rv.length > sv.length ? rv.length : sv.length) << 1;
            // s goes right-aligned into the first half, r right-aligned into the second half
            byte[] signature = new byte[l];
            System.arraycopy(sv, 0, signature, l / 2 - sv.length, sv.length);
            System.arraycopy(rv, 0, signature, l - rv.length, rv.length);
            return new Asn1EncodedSignature(signature).getEncoded();
        } catch (Exception e) {
            throw new SignatureException(e.toString());
        }
    }

    @Override
    public boolean engineVerify(byte[] sigBytes)
            throws SignatureException {
        byte[] hash = new byte[digest.getInstance()];

        digest.doFinal(hash, 0);

        BigInteger[] sig;
        try {
            sig = new BigInteger[2];
            Asn1OctetSignature ds = (Asn1OctetSignature) Asn1Decoder.fromByteArray(sigBytes);
            byte[] signature = ds.getOctets();
            // The octets are split into equal halves, s first and r second, matching engineSign,
            // and both are read as unsigned. With an odd length the final byte is not read.
            byte[] r = new byte[signature.length / 2];
            byte[] s = new byte[signature.length / 2];
            System.arraycopy(signature, 0, s, 0, signature.length / 2);
            System.arraycopy(signature, signature.length / 2, r, 0, signature.length / 2);
            // sig[0] is r and sig[1] is s, which is the order verifySignature takes them in.
            sig[0] = new BigInteger(1, r);
            sig[1] = new BigInteger(1, s);
        } catch (Exception e) {
            // A wrong ASN.1 type and a decoding error both surface with this one message.
            throw new SignatureException("error decoding signature bytes.");
        }

        return signer.verifySignature(hash, sig[0], sig[1]);
    }
}
