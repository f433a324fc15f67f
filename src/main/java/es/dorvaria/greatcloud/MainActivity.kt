/*
 * The single activity hosts the whole Compose UI, setting CloudApp as its content on creation.
 */
package es.dorvaria.greatcloud

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CloudApp() }
    }
}
