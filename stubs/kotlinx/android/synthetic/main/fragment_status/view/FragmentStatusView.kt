// Stand-in for Kotlin Android Extensions' synthetic view accessors of layout fragment_status: each is a findViewById.
package kotlinx.android.synthetic.main.fragment_status.view

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenvetec.natage.R

val View.relativeMainTutostatus: RelativeLayout get() = findViewById<RelativeLayout>(R.id.relativeMainTutostatus)!!
val View.tapherestatus: TextView get() = findViewById<TextView>(R.id.tapherestatus)!!
val View.main_tuto_status: ImageView get() = findViewById<ImageView>(R.id.main_tuto_status)!!
