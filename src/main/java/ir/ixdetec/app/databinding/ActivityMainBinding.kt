/*
 * Inflates activity_main without a parent and finds its WebView and ProgressBar by id. A caller
 * gets the root view and the typed views in one call.
 */
package ir.ixdetec.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import ir.ixdetec.app.R

/** What view binding would generate for res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(
    val root: View,
    val webView: WebView,
    val progress: ProgressBar,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // requireViewById throws if either id is missing from the layout. A layout change that
            // drops a view therefore fails at inflation.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(
                root,
                ViewCompat.requireViewById(root, R.id.webView),
                ViewCompat.requireViewById(root, R.id.progress),
            )
        }
    }
}
