/*
 * Stand-in for com.wireguard.config.Config: one interface and its peers.
 */
package com.wireguard.config;

import java.util.ArrayList;
import java.util.List;

public final class Config {
    private final Interface interfaceSection;
    private final List<Peer> peers;

    private Config(Interface interfaceSection, List<Peer> peers) {
        this.interfaceSection = interfaceSection;
        this.peers = List.copyOf(peers);
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public static final class Builder {
        private Interface interfaceSection;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(Interface value) {
            interfaceSection = value;
            return this;
        }

        public Builder addPeer(Peer peer) {
            peers.add(peer);
            return this;
        }

        public Config build() {
            if (interfaceSection == null) throw new IllegalArgumentException("Конфигурации нужен интерфейс");
            return new Config(interfaceSection, peers);
        }
    }
}
