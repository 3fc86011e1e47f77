/*
 * Engine stand-in for the Xray core (libXray, not served): no traffic moves. It reads the JSON
 * requests the VPN service sends, keeps the running config for runXray and drops it for stopXray,
 * refuses a config without a tun inbound or outbounds, and names the exit the config routes to.
 */
package libXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    private static JSONObject running;
    private static String dns;
    private static DialerController dialer;
    private static DialerController listener;

    private LibXray() {}

    public static synchronized String invoke(String request) throws JSONException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject call = new JSONObject(request);
            switch (call.getString("method")) {
                case "runXray": {
                    if (running != null) throw new IllegalStateException("core already running");
                    JSONObject config = new JSONObject(call.getJSONObject("payload").getString("xrayJson"));
                    JSONArray inbounds = config.getJSONArray("inbounds");
                    boolean tun = false;
                    for (int i = 0; i < inbounds.length(); i++) tun |= "tun".equals(inbounds.getJSONObject(i).optString("protocol"));
                    if (!tun || config.getJSONArray("outbounds").length() == 0) throw new IllegalArgumentException("no tun inbound or outbounds");
                    if (Integer.parseInt(config.getJSONObject("env").getString("xray.tun.fd")) < 0) throw new IllegalArgumentException("no tun");
                    running = config;
                    break;
                }
                case "stopXray":
                    running = null;
                    break;
                default:
                    throw new IllegalArgumentException("unknown method");
            }
            answer.put("success", true);
        } catch (Exception error) {
            answer.put("success", false).put("error", String.valueOf(error.getMessage()));
        }
        return answer.toString();
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        dialer = controller;
        dns = server;
    }

    public static synchronized void resetDNS() {
        dns = null;
    }

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void registerListenerController(DialerController controller) {
        listener = controller;
    }

    /** The address traffic leaves from while a config runs: its first proxy outbound's server. */
    public static synchronized String exitAddress() throws JSONException {
        if (running == null) return null;
        JSONArray outbounds = running.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject settings = outbounds.getJSONObject(i).optJSONObject("settings");
            if ("vless".equals(outbounds.getJSONObject(i).optString("protocol")) && settings != null) return settings.optString("address");
        }
        return null;
    }
}
