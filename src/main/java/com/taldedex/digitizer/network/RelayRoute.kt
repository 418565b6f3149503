/*
 * Lists the routes a relay submission can take, each with a display label.
 */
package com.taldedex.digitizer.network

enum class RelayRoute(val label: String) {
    TAILSCALE_DIRECT("Tailscale Direct (workstation.example:8787)"),
    CLOUD_RELAY("Cloud Relay (relay.example)"),
    OFFLINE_LOCAL_QUEUE("Offline Local Queue (Bounded <= 3 Jobs)")
}
