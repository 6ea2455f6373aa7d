// Stand-in for Kotlin Android Extensions' synthetic accessors of layout activity_opt_battery: each is a findViewById.
package kotlinx.android.synthetic.main.activity_opt_battery

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.fenvetec.natage.R

/**
 * Each access calls findViewById anew; Kotlin Android Extensions caches the looked-up views per
 * activity.
 */
val Activity.wifiOpt: ImageView get() = findViewById<ImageView>(R.id.wifiOpt)!!
val Activity.bleOpt: ImageView get() = findViewById<ImageView>(R.id.bleOpt)!!
val Activity.noteOpt: ImageView get() = findViewById<ImageView>(R.id.noteOpt)!!
val Activity.vibrOpt: ImageView get() = findViewById<ImageView>(R.id.vibrOpt)!!
val Activity.brightOpt: ImageView get() = findViewById<ImageView>(R.id.brightOpt)!!
val Activity.stateOpt: TextView get() = findViewById<TextView>(R.id.stateOpt)!!
val Activity.gif_mem: ImageView get() = findViewById<ImageView>(R.id.gif_mem)!!
val Activity.chargeIcon: ImageView get() = findViewById<ImageView>(R.id.chargeIcon)!!
