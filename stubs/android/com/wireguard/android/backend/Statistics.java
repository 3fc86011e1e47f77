/*
 * Stand-in for com.wireguard.android.backend.Statistics: per-peer counters and handshakes.
 */
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Statistics {
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {}

    private final Map<Key, PeerStats> stats = new LinkedHashMap<>();

    void add(Key peer, PeerStats value) {
        stats.put(peer, value);
    }

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    public PeerStats peer(Key peer) {
        return stats.get(peer);
    }

    public long totalRx() {
        return stats.values().stream().mapToLong(PeerStats::rxBytes).sum();
    }

    public long totalTx() {
        return stats.values().stream().mapToLong(PeerStats::txBytes).sum();
    }
}
