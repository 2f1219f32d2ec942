package app.sbox.secure5

/**
 * What Secure5Service reports to the peer network: the peer name (the device's pair id), device
 * details, the P2P upload bandwidth and the CMS host from the server's p2pInfo, and the provider
 * id the last join answered with.
 */
data class ServiceConfig(
    val peerName: String,
    val manufacturer: String,
    val product: String,
    val otherInfo: String,
    val p2pUb: String = "",
    val cmsHost: String = "",
    var providerId: Int = 0
)
