/*
 * Stand-in for com.wireguard.crypto.Key (com.wireguard.android:tunnel is not served): a 32-byte
 * Curve25519 key in WireGuard's standard Base64 form.
 */
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] bytes;

    Key(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("Ключ WireGuard должен занимать 32 байта");
        this.bytes = bytes.clone();
    }

    /**
     * Bad Base64 or a wrong length makes fromBase64 throw IllegalArgumentException in this stub,
     * unlike WireGuard's library, which throws its checked KeyFormatException.
     */
    public static Key fromBase64(String value) {
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Некорректный ключ WireGuard", error);
        }
        if (value.length() != 44) throw new IllegalArgumentException("Некорректный ключ WireGuard");
        return new Key(decoded);
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    byte[] bytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(bytes, ((Key) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
