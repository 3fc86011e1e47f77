/*
 * Stand-in for com.wireguard.crypto.KeyPair: a real X25519 pair. The JDK's XDH does the curve
 * arithmetic; the public key is X25519(private, 9), as WireGuard derives it.
 */
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(generatePrivateKey());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = derivePublicKey(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    private static Key generatePrivateKey() {
        byte[] scalar = new byte[32];
        new SecureRandom().nextBytes(scalar);
        // Clamped as Curve25519 private keys are.
        scalar[0] &= (byte) 248;
        scalar[31] &= (byte) 127;
        scalar[31] |= (byte) 64;
        return new Key(scalar);
    }

    /**
     * The public key comes from the JDK's XDH provider, and this throws IllegalStateException
     * where that provider is missing, whereas WireGuard's library computes Curve25519 in its own
     * code.
     */
    private static Key derivePublicKey(Key privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.bytes())));
            agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return new Key(agreement.generateSecret());
        } catch (java.security.GeneralSecurityException error) {
            throw new IllegalStateException("X25519 недоступен", error);
        }
    }
}
