/*
 * Stand-in for com.wireguard.config.Interface: the local side of a tunnel.
 */
package com.wireguard.config;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Interface {
    private final KeyPair keyPair;
    private final List<InetNetwork> addresses;
    private final List<InetAddress> dnsServers;
    private final int mtu;
    private final List<String> includedApplications;

    private Interface(Builder builder) {
        keyPair = builder.keyPair;
        addresses = List.copyOf(builder.addresses);
        dnsServers = List.copyOf(builder.dnsServers);
        mtu = builder.mtu;
        includedApplications = List.copyOf(builder.includedApplications);
    }

    public static final class Builder {
        private KeyPair keyPair;
        private final List<InetNetwork> addresses = new ArrayList<>();
        private final List<InetAddress> dnsServers = new ArrayList<>();
        private int mtu;
        private final List<String> includedApplications = new ArrayList<>();

        public Builder parsePrivateKey(String value) {
            keyPair = new KeyPair(Key.fromBase64(value));
            return this;
        }

        /**
         * Bad input surfaces as IllegalArgumentException here, whereas the library's
         * parseAddresses, parseDnsServers and setMtu throw the checked BadConfigException.
         */
        public Builder parseAddresses(String value) {
            for (String item : InetNetwork.split(value)) addresses.add(InetNetwork.parse(item));
            return this;
        }

        public Builder parseDnsServers(String value) {
            for (String item : InetNetwork.split(value)) dnsServers.add(InetNetwork.parseAddress(item));
            return this;
        }

        public Builder setMtu(int value) {
            if (value < 0) throw new IllegalArgumentException("Некорректный MTU");
            mtu = value;
            return this;
        }

        public Builder includeApplications(Collection<String> packages) {
            includedApplications.addAll(packages);
            return this;
        }

        public Interface build() {
            if (keyPair == null) throw new IllegalArgumentException("Интерфейсу нужен закрытый ключ");
            return new Interface(this);
        }
    }
}
