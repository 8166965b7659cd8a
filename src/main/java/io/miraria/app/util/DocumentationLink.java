/*
 * Names each documentation page or page section the application links to. It builds the full
 * address by joining a fixed base with a relative path, and open hands that address to Hyperlinks,
 * so callers only choose a constant.
 */
package io.miraria.app.util;

import lombok.Getter;

@Getter
public enum DocumentationLink {
    /**
     * Each argument is a page path relative to the base. A part after # names a section, so
     * AWS_EC2 and AWS_S3 open the AWS page at different anchors.
     */
    APPLE_CONTAINERS("guide/apple-containers"),
    AWS("guide/aws"),
    AWS_EC2("guide/aws#ec2"),
    AWS_EC2_SSM("guide/aws#ec2-ssm"),
    AWS_S3("guide/aws#s3"),
    AWS_SYNC("guide/aws#sync"),
    DOCKER("guide/docker"),
    GROUP_VAULTS("guide/group-vaults"),
    HCLOUD("guide/hcloud"),
    HYPERV("guide/hyperv"),
    HYPERV_NETWORKING("guide/hyperv#networking"),
    KUBERNETES("guide/kubernetes"),
    KVM("guide/kvm"),
    KVM_NETWORKING("guide/kvm#networking"),
    KVM_VNC("guide/kvm#vnc"),
    LICENSE_ACTIVATION("guide/license-activation"),
    /**
     * Paths under troubleshoot/ point at troubleshooting pages instead of guides;
     * LOCAL_SHELL_ERROR and LOCAL_SHELL_OCCASIONAL share one page.
     */
    LOCAL_SHELL_ERROR("troubleshoot/local-shell"),
    LOCAL_SHELL_OCCASIONAL("troubleshoot/local-shell#occasional-errors"),
    NETBIRD("guide/netbird"),
    NETBIRD_DAEMON("guide/netbird#daemon"),
    NETWORK_SCAN("guide/network#scan"),
    NETWORK_SWITCH("guide/network#switch"),
    NO_EXEC("troubleshoot/noexec"),
    PROXMOX("guide/proxmox"),
    PROXMOX_GUEST_AGENT("guide/proxmox#guest-agent"),
    PROXMOX_NETWORKING("guide/proxmox#networking"),
    PSSESSION("guide/pssession"),
    RDP("guide/rdp"),
    RDP_ADDITIONAL_OPTIONS("guide/rdp#additional-options"),
    RDP_ALLOW_LIST("guide/rdp#allow-list"),
    RDP_TUNNEL_HOST("guide/rdp#tunnel-host"),
    REAL_VNC("guide/real-vnc"),
    SERIAL("guide/serial"),
    SERIAL_IMPLEMENTATION("guide/serial#implementation"),
    SERIAL_PORTS("guide/serial#ports"),
    SERVICES("guide/services"),
    SHELL_ENVIRONMENTS("guide/shell-environments"),
    SHELL_ENVIRONMENTS_SCRIPTS("guide/shell-environments#scripts"),
    SHELL_ENVIRONMENTS_USER("guide/shell-environments#user"),
    SSH("guide/ssh"),
    SSH_AGENT_REFUSAL("guide/ssh#agent-refusal"),
    SSH_BAD_FILE_DESCRIPTOR("guide/ssh#bad-file-descriptor"),
    SSH_BROKEN_PIPE("guide/ssh#broken-pipe"),
    SSH_CIPHERS("guide/ssh#ciphers"),
    SSH_CONFIG("guide/ssh#config"),
    SSH_CONNECTION_CLOSED("guide/ssh#connection-closed"),
    SSH_CONNECTION_RESET("guide/ssh#connection-reset"),
    SSH_CONNECTION_TIMEOUT("guide/ssh#connection-timeout"),
    SSH_CUSTOM("guide/ssh#custom"),
    SSH_CUSTOM_ORDER("guide/ssh#custom-order"),
    SSH_DISABLE_TIMEOUT("guide/ssh#disable-timeout"),
    SSH_FEATURE_NOT_SUPPORTED("guide/ssh#feature-not-supported"),
    SSH_GATEWAYS("guide/ssh#gateways"),
    SSH_GATEWAY_TUNNELING_DISABLED("guide/ssh#gateway-tunneling-disabled"),
    SSH_HOST_KEYS("guide/ssh#host-keys"),
    SSH_IPV6("guide/ssh#ipv6"),
    SSH_JUMP_SERVERS("guide/ssh#jump-servers"),
    SSH_KEX("guide/ssh#kex"),
    SSH_KEYGEN("guide/ssh#keygen"),
    SSH_KEY_PERMISSIONS("guide/ssh#key-permissions"),
    SSH_LIMITED("guide/ssh#limited"),
    SSH_MACOS_FIDO2("guide/ssh#macos-fido2"),
    SSH_MACS("guide/ssh#macs"),
    SSH_NO_ROUTE("guide/ssh#no-route"),
    SSH_OPTIONS("guide/ssh#options"),
    SSH_SHELL_TIMEOUT("guide/ssh#shell-timeout"),
    SSH_TOO_MANY_FAILURES("guide/ssh#too-many-failures"),
    SSH_X11("guide/ssh#x11"),
    SYNC_PLAIN("guide/sync-plain"),
    TAILSCALE("guide/tailscale"),
    TAILSCALE_AUTH("guide/tailscale#auth"),
    TEAM_VAULTS("guide/team-vaults"),
    TELEPORT("guide/teleport"),
    TTY("troubleshoot/tty"),
    TUNNELS("guide/tunnels"),
    TUNNELS_DYNAMIC("guide/tunnels#dynamic"),
    TUNNELS_LOCAL("guide/tunnels#local"),
    TUNNELS_REMOTE("guide/tunnels#remote"),
    VMWARE("guide/vmware"),
    VMWARE_NETWORKING("guide/vmware#networking"),
    VNC("guide/vnc"),
    WEBTOP_TUN("guide/webtop-tun");

    /**
     * Ends with a slash because getLink appends page with no separator, so page paths must not
     * begin with one.
     */
    private static final String DOCS_BASE = "https://docs.miraria.io/";

    /**
     * Relative path with an optional #section part, set once for each constant.
     */
    private final String page;

    DocumentationLink(String page) {
        this.page = page;
    }

    /**
     * Plain concatenation: SSH_KEX yields the base followed by guide/ssh#kex, and nothing is
     * escaped or checked.
     */
    public String getLink() {
        return DOCS_BASE + page;
    }

    /**
     * Goes through Hyperlinks.open, the same route that DesktopHelper.openBrowser takes.
     */
    public void open() {
        Hyperlinks.open(getLink());
    }
}
