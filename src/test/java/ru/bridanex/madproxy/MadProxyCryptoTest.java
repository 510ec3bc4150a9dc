/*
 * Checks MadProxyCrypto.verifyRsaSha256, which takes an RSA public key as a Base64 modulus and
 * exponent, plus Base64 data and signature. A fresh 2048-bit key pair signs a small JSON payload
 * with SHA256withRSA. The untouched data must verify, while a flipped bit or input that is not
 * Base64 must return false rather than throw.
 */
package ru.bridanex.madproxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MadProxyCryptoTest {
    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void verifiesOnlyAnUntouchedSignatureOverTheDecodedData() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] data = "{\"plan\":\"madProxy\"}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // BigInteger.toByteArray gives big-endian two's complement, so the modulus may carry a
        // leading zero byte, and the verifier has to accept that form.
        String modulus = base64(key.getModulus().toByteArray());
        String exponent = base64(key.getPublicExponent().toByteArray());

        assertTrue(MadProxyCrypto.verifyRsaSha256(modulus, exponent, base64(data), base64(signature)));
        // Flipping the low bit of byte 2 changes one character of the payload, so the same
        // signature must now fail.
        data[2] ^= 1;
        assertFalse(MadProxyCrypto.verifyRsaSha256(modulus, exponent, base64(data), base64(signature)));
        assertFalse(MadProxyCrypto.verifyRsaSha256(modulus, exponent, "%%%", base64(signature)));
    }
}
