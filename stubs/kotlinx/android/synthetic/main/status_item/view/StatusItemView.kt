// Stand-in for Kotlin Android Extensions' synthetic view accessors of layout status_item: each is a findViewById.
package kotlinx.android.synthetic.main.status_item.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.fenvetec.natage.R
import com.google.android.gms.ads.AdView

/**
 * A missing id throws NullPointerException at the access itself through !!, whereas the plugin's
 * accessors are platform-typed, so a null there fails only where it is used.
 */
val View.firstTimeElemList: RelativeLayout get() = findViewById<RelativeLayout>(R.id.firstTimeElemList)!!
val View.firstTimeStatusPub: RelativeLayout get() = findViewById<RelativeLayout>(R.id.firstTimeStatusPub)!!
val View.relativeLayout: RelativeLayout get() = findViewById<RelativeLayout>(R.id.relativeLayout)!!
val View.switch_compat: Switch get() = findViewById<Switch>(R.id.switch_compat)!!
val View.status_left_img: ImageView get() = findViewById<ImageView>(R.id.status_left_img)!!
val View.imageView2: ImageView get() = findViewById<ImageView>(R.id.imageView2)!!
val View.status_left_text: TextView get() = findViewById<TextView>(R.id.status_left_text)!!
val View.status_text_below: TextView get() = findViewById<TextView>(R.id.status_text_below)!!
val View.status_memory_mb: TextView get() = findViewById<TextView>(R.id.status_memory_mb)!!
val View.status_memory_availableText: TextView get() = findViewById<TextView>(R.id.status_memory_availableText)!!
val View.status_data_det: TextView get() = findViewById<TextView>(R.id.status_data_det)!!
val View.drive_gb_right: TextView get() = findViewById<TextView>(R.id.drive_gb_right)!!
val View.drive_text_right: TextView get() = findViewById<TextView>(R.id.drive_text_right)!!
val View.status_memory_boostButton: Button get() = findViewById<Button>(R.id.status_memory_boostButton)!!
val View.CleanButtonstatus: Button get() = findViewById<Button>(R.id.CleanButtonstatus)!!
val View.adView: AdView get() = findViewById<AdView>(R.id.adView)!!
