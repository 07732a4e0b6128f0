package x39.wallet.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Señal de red que detecta una VPN: registra una petición que solo honra redes
 * con TRANSPORT_VPN y avisa cuando una VPN aparece, cae o cambia sus propiedades.
 * Devuelve la función que deja de escuchar.
 */
class SenalRedVpn(private val ctx: Context) : SenalRed {
    override fun escuchar(alCambiar: () -> Unit): () -> Unit {
        // Without a ConnectivityManager nothing is registered, and stopping does nothing.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return {}
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = alCambiar()
            override fun onLost(network: Network) = alCambiar()
            override fun onLinkPropertiesChanged(network: Network, p: LinkProperties) = alCambiar()
        }
        // Default requests carry NET_CAPABILITY_NOT_VPN, which would exclude every VPN network, so
        // it is removed.
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(req, cb)
        // Unregistering a callback that is not registered throws, so the stop function can run
        // more than once.
        return { try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {} }
    }
}
