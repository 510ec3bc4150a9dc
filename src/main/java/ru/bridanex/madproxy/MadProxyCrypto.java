/*
 * Verifies an RSA signature using SHA-256, with the public key built from a Base64 modulus and
 * exponent. The signed data and the signature are also given as Base64. Any exception, from
 * malformed Base64 to an invalid key or signature, makes the method return false instead of
 * throwing.
 */
package ru.bridanex.madproxy;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
 * Minimal Android verifier for RSA SHA-256 signatures.
 */
public final class MadProxyCrypto {
    private MadProxyCrypto() {}

    public static boolean verifyRsaSha256(
        final String modulusBase64,
        final String exponentBase64,
        final String signedBase64,
        final String signatureBase64
    ) {
        try {
            final byte[] modulus = Base64.decode(modulusBase64, Base64.DEFAULT);
            final byte[] exponent = Base64.decode(exponentBase64, Base64.DEFAULT);
            final byte[] data = Base64.decode(signedBase64, Base64.DEFAULT);
            final byte[] signature = Base64.decode(signatureBase64, Base64.DEFAULT);
            // BigInteger with signum 1 reads the bytes as an unsigned big-endian number, so a
            // modulus whose first byte has its high bit set stays positive.
            final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
                new BigInteger(1, modulus), new BigInteger(1, exponent)
            );
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(factory.generatePublic(keySpec));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (final Exception exception) {
            return false;
        }
    }
}
