/*
 * Stand-in for com.wireguard.config.Peer: the remote side of a tunnel.
 */
package com.wireguard.config;

import com.wireguard.crypto.Key;
import java.util.ArrayList;
import java.util.List;

public final class Peer {
    private final Key publicKey;
    private final String endpoint;
    private final List<InetNetwork> allowedIps;
    private final int persistentKeepalive;

    private Peer(Builder builder) {
        publicKey = builder.publicKey;
        endpoint = builder.endpoint;
        allowedIps = List.copyOf(builder.allowedIps);
        persistentKeepalive = builder.persistentKeepalive;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the endpoint text as given, whereas the library's getEndpoint returns an Optional of
     * a parsed InetEndpoint.
     */
    public String getEndpoint() {
        return endpoint;
    }

    public static final class Builder {
        private Key publicKey;
        private String endpoint;
        private final List<InetNetwork> allowedIps = new ArrayList<>();
        private int persistentKeepalive;

        public Builder parsePublicKey(String value) {
            publicKey = Key.fromBase64(value);
            return this;
        }

        /** host:port or [IPv6]:port, with a port in 1..65535. */
        public Builder parseEndpoint(String value) {
            // Rejects with IllegalArgumentException, whereas the library's parseEndpoint,
            // parseAllowedIPs and parsePublicKey throw the checked BadConfigException.
            int colon = value.lastIndexOf(':');
            String host = colon > 0 ? value.substring(0, colon) : "";
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            int port;
            try {
                port = Integer.parseInt(value.substring(colon + 1));
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("Некорректный адрес сервера: " + value, error);
            }
            if (host.isEmpty() || host.contains("/") || port < 1 || port > 65535) {
                throw new IllegalArgumentException("Некорректный адрес сервера: " + value);
            }
            endpoint = value;
            return this;
        }

        public Builder parseAllowedIPs(String value) {
            for (String item : InetNetwork.split(value)) allowedIps.add(InetNetwork.parse(item));
            return this;
        }

        public Builder setPersistentKeepalive(int seconds) {
            if (seconds < 0 || seconds > 65535) throw new IllegalArgumentException("Некорректный keepalive");
            persistentKeepalive = seconds;
            return this;
        }

        public Peer build() {
            if (publicKey == null) throw new IllegalArgumentException("Узлу нужен открытый ключ");
            return new Peer(this);
        }
    }
}
