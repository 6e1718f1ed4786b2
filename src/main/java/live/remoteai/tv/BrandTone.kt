package live.remoteai.tv

import android.graphics.Color

/** The brand's three states: online, needs attention, not connected. */
enum class BrandTone(val color: Int) {
    GREEN(Color.rgb(45, 247, 102)),
    ORANGE(Color.rgb(255, 159, 28)),
    GRAY(Color.rgb(110, 128, 120)),
}
