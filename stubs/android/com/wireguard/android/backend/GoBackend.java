/*
 * Device stand-in for com.wireguard.android.backend.GoBackend: no packets move. It keeps each
 * tunnel's state and config, tells the tunnel of every change, and reports the configured peers
 * with the handshake a live peer has: it rekeys every 120 s while the tunnel is up, so its latest
 * handshake is the last rekey point since the tunnel came up, counted on the monotonic clock from
 * the wall time it came up.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;
import android.os.SystemClock;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    private static final long REKEY_MILLIS = 120_000L;
    private final Context context;
    private final Map<String, Config> running = new HashMap<>();
    /** Wall and monotonic time at which each running tunnel came up. */
    private final Map<String, long[]> upSince = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return running.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("Туннелю нужна конфигурация");
            if (VpnService.prepare(context) != null) throw new IllegalStateException("VPN не разрешён");
            running.put(tunnel.getName(), config);
            upSince.put(tunnel.getName(), new long[] {System.currentTimeMillis(), SystemClock.elapsedRealtime()});
        } else {
            running.remove(tunnel.getName());
            upSince.remove(tunnel.getName());
        }
        if (state != current) tunnel.onStateChange(state);
        return state;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        Config config = running.get(tunnel.getName());
        if (config == null) return statistics;
        long[] since = upSince.get(tunnel.getName());
        long handshake = since[0] + (SystemClock.elapsedRealtime() - since[1]) / REKEY_MILLIS * REKEY_MILLIS;
        for (Peer peer : config.getPeers()) {
            statistics.add(peer.getPublicKey(), new Statistics.PeerStats(0, 0, handshake));
        }
        return statistics;
    }
}
