package unnamed;

import java.util.Random;

/**
 * Chooses the gateway a proxied connection goes through: one of the hosts it is given, at random,
 * so a host that the list names more often is chosen more often.
 */
public final class HostPicker {

    private static final Random random = new Random();

    private HostPicker() {
    }

    public static String pick(String[] hosts) {
        // Each entry has the same chance. An empty array makes nextInt throw
        // IllegalArgumentException.
        return hosts[random.nextInt(hosts.length)];
    }
}
