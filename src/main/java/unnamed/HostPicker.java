package unnamed;

/**
 * Chooses the gateway a proxied connection goes through. Only a gateway on this machine
 * (the loopback range) is ever chosen; with none in the list there is no gateway.
 */
public final class HostPicker {

    private HostPicker() {
    }

    public static String pick(String[] hosts) {
        if (hosts == null) {
            return null;
        }
        for (int i = 0; i < hosts.length; i++) {
            String host = hosts[i];
            if (host == null) {
                continue;
            }
            int start = host.indexOf("://");
            String rest = start > -1 ? host.substring(start + 3) : host;
            if (rest.startsWith("127.") || rest.startsWith("localhost")) {
                return host;
            }
        }
        return null;
    }
}
