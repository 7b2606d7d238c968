package net.openvpn.openvpn;

/**
 * Stand-in for the OpenVPN engine's support glue, which is not served: update() has nothing to
 * bring up here.
 */
public final class OpenVpnSupport {
    public static void update() {
    }
}
