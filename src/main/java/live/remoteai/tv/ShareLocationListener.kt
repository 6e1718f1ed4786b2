/*
 * Forwards each location update to MainActivity.shareLocationFinish along with the state it was
 * built with: the done flag, the cancellation signal, the registered listeners, the activity, the
 * last known location and the manager. Provider and status callbacks do nothing.
 */
package live.remoteai.tv

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CancellationSignal
import java.util.concurrent.atomic.AtomicBoolean

class ShareLocationListener(
    private val done: AtomicBoolean,
    private val cancellation: CancellationSignal,
    private val listeners: ArrayList<LocationListener>,
    private val activity: MainActivity,
    private val last: Location?,
    private val manager: LocationManager,
) : LocationListener {
    /**
     * The new fix is passed after the stored last location, so shareLocationFinish receives both.
     */
    override fun onLocationChanged(fresh: Location) =
        MainActivity.shareLocationFinish(
            done,
            cancellation,
            listeners,
            activity,
            last,
            manager,
            fresh,
        )
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
    @Deprecated("Android 8")
    override fun onStatusChanged(
        provider: String?,
        status: Int,
        extras: Bundle?,
    ) = Unit
}
