/*
 * Fills a plain View with one fixed dark colour as the screens' backdrop.
 */
package live.remoteai.tv

import android.content.Context
import android.graphics.Color
import android.view.View

/** The screens' dark background. */
class TvEnergyBackground(context: Context) : View(context) {
    init { setBackgroundColor(Color.rgb(5, 12, 9)) }
}
