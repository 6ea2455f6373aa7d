/*
 * Shows how many bytes the device has received over mobile data and over other networks, and keeps
 * running totals in the "data_info" preferences so they persist across visits to the screen.
 * onCreateView loads the font, labels the view and calls dataStats. dataStats first runs dataFunc
 * to update and show the totals, then wires a reset button. dataFunc works from the since-boot
 * TrafficStats receive counters: it stores the last counter values it saw as baselines and adds
 * only the growth since then to the accumulated totals. A data_graph child fragment is then placed
 * into the layout.
 */
package layout

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.TrafficStats
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.R

@Suppress("DEPRECATION")
class data : Fragment() {
    internal lateinit var ly: LayoutInflater
    /**
     * Same view as v; the reset button's click listener reads it to find the total TextViews.
     */
    private lateinit var mv: View
    /**
     * Loaded in onCreateView before any method applies it to a view; reading it earlier throws
     * because it is lateinit.
     */
    private lateinit var sfDisplay: Typeface
    internal lateinit var v: View


    private fun isMobileDataEnabled(ctx: Context): Boolean {
        // Reads the system "mobile_data" setting, falling back to 0 when it is absent, so only a
        // stored 1 counts as enabled.
        val dataEnabled = Settings.Secure.getInt(ctx.contentResolver, "mobile_data", 0)
        return dataEnabled == 1
    }

    private fun dataFunc(rootView: View) {
        val total = TrafficStats.getTotalRxBytes().toFloat()
        val mobileData = TrafficStats.getMobileRxBytes().toFloat()
        // Whatever was received other than over mobile is treated as the Wi-Fi figure.
        val wifiData = (total - mobileData)
        println("ONly MOBILE : " + status.bytesToHuman(mobileData.toLong()))
        println("ONLY WIFI: " + status.bytesToHuman(wifiData.toLong()))

        val sharedPre = this.activity!!.getSharedPreferences("data_info", Context.MODE_PRIVATE)
        val editor = sharedPre.edit()
        val textView = rootView.findViewById<View>(R.id.mobileData) as TextView
        textView.typeface = sfDisplay
        val textView2 = rootView.findViewById<View>(R.id.wifiData) as TextView
        textView2.typeface = sfDisplay

        var supposedMobile = sharedPre.getFloat("suppMobile", 0F)
        var supposedWifi = sharedPre.getFloat("suppWifi", 0F)
        // Baselines are the counter values seen on the previous call, while the real* values are
        // the accumulated totals.
        var oldTrouverMobile = sharedPre.getFloat("oldTrouverMobile", 0F)
        var oldTrouverWifi = sharedPre.getFloat("oldTrouverWifi", 0F)
        var realMobile = sharedPre.getFloat("realMobile", 0F)
        var realWifi = sharedPre.getFloat("realWifi", 0F)

        // Counters went backwards (e.g. after a reboot): restart the stored baselines
        var realTotal = sharedPre.getFloat("realTotal", 0F)
        if(total < realTotal){
            oldTrouverMobile = 0F
            oldTrouverWifi = 0F

            editor.putFloat("oldTrouverMobile", 0F)
            editor.putFloat("oldTrouverWifi", 0F)
            editor.commit()
        }
        // A nonzero mobile counter is taken to mean mobile is in use, so the indicators show
        // mobile ON and Wi-Fi OFF; a zero counter flips them.
        if (mobileData != 0F){



            val onoffwifi = rootView.findViewById<View>(R.id.onoffWifi) as TextView;
            onoffwifi.typeface = sfDisplay
            onoffwifi.text = "OFF"

            val onoffmobile = rootView.findViewById<View>(R.id.onoffmobile) as TextView;
            onoffmobile.setTextColor(Color.BLACK);
            onoffmobile.typeface = sfDisplay
            onoffmobile.text = "ON"

            // Adds only the growth since the last call. For example, stored 5000, baseline 2000
            // and counter 3500 give 6500, and 3500 becomes the new baseline.
            var temp = realMobile + (mobileData - oldTrouverMobile)
            editor.putFloat("realMobile", temp)
            editor.putFloat("oldTrouverMobile", mobileData)

            var temp2 = realWifi + (wifiData - oldTrouverWifi)
            editor.putFloat("realWifi", temp2)
            editor.putFloat("oldTrouverWifi", wifiData)



            val realMobile_ = temp.toLong()
            val realWifi_ = temp2.toLong()

            // Anything under 1023 bytes is shown as 0 MB instead of being formatted by
            // bytesToHuman.
            if(realMobile_ < 1023){
                textView.text = "0 MB"
            }else{
                textView.text = status.bytesToHuman(realMobile_)
            }

            if(realWifi_ < 1023){
                textView2.text = "0 MB"
            }else{
                textView2.text = status.bytesToHuman(realWifi_)
            }

        } else {

            val onoffwifi = rootView.findViewById<View>(R.id.onoffWifi) as TextView;
            onoffwifi.typeface = sfDisplay
            onoffwifi.setTextColor(Color.BLACK);
            onoffwifi.text = "ON"


            val onoffmobile = rootView.findViewById<View>(R.id.onoffmobile) as TextView;
            onoffmobile.typeface = sfDisplay
            onoffmobile.text = "OFF"

            // With the mobile counter at zero, the mobile total is only shown from storage and is
            // not updated.
            val realRealMobile = realMobile.toLong()
            if(realRealMobile < 1023){
                textView.text = "0 MB"
            }else{
                textView.text = status.bytesToHuman(realRealMobile)
            }




            // Wi-Fi growth is measured as total minus the last mobile baseline. For example, total
            // 10000, mobile baseline 3000, Wi-Fi baseline 4000 and stored Wi-Fi 1000 give 4000,
            // with a new baseline of 7000.
            var newDet = (total - oldTrouverMobile)
            var temp2 = realWifi + (newDet - oldTrouverWifi)
            editor.putFloat("realWifi", temp2)
            editor.putFloat("oldTrouverWifi", newDet)


            val realWifi_ = temp2.toLong()
            if(realWifi_ < 1023){
                textView2.text = "0 MB"
            }else{
                textView2.text = status.bytesToHuman(realWifi_)
            }

        }
        // Saved last so the next call can tell whether the counter fell below it; this commit
        // writes every pending put from either branch.
        editor.putFloat("realTotal", total)
        editor.commit()

    }

    private fun dataStats(rootView: View) {
        // Runs first so the totals are shown and stored before the button can reset them.
        dataFunc(rootView)
        val sharedPre = this.activity!!.getSharedPreferences("data_info", Context.MODE_PRIVATE)
        val editor = sharedPre.edit()
        val button = rootView.findViewById<View>(R.id.button) as Button
        button.typeface = sfDisplay
        button.text = resources.getString(R.string.dataReset)

        // Zeroes only the accumulated totals and leaves the baselines, so the next dataFunc counts
        // just the traffic received after them.
        button.setOnClickListener {

            editor.putFloat("realMobile", 0F)
            editor.putFloat("realWifi", 0F)
            editor.commit()
            // Uses the mv field rather than the method parameter; both hold the view created in
            // onCreateView.
            val rootView = mv
            val textView = rootView.findViewById<View>(R.id.mobileData) as TextView
            textView.typeface = sfDisplay
            val textView2 = rootView.findViewById<View>(R.id.wifiData) as TextView
            textView2.typeface = sfDisplay
            textView.text = "0 MB"
            textView2.text  = "0 MB"
        }

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Hides the activity's mainRelative view and stops its animation.
        MainActivity.mainRelative.visibility = View.GONE
        MainActivity.mainRelative.clearAnimation()
        // Must come before the labels and dataStats, which all apply this typeface.
        sfDisplay = Typeface.createFromAsset(
                this.activity!!.applicationContext.assets,
                "fonts/SanFranciscoDisplay-Medium.otf")
        ly = inflater
        v = inflater.inflate(R.layout.fragment_data, container, false)
        val dataTotalDataUsed = v.findViewById<View>(R.id.textView2) as TextView
        dataTotalDataUsed.typeface = sfDisplay
        dataTotalDataUsed.text = resources.getString(R.string.dataTotalDataUsed)

        val dataTotalWifiUsed = v.findViewById<View>(R.id.textView4) as TextView
        dataTotalWifiUsed.typeface = sfDisplay
        dataTotalWifiUsed.text = resources.getString(R.string.dataTotalWifiUsed)

        val dataTotalphoneusage = v.findViewById<View>(R.id.textView6) as TextView
        dataTotalphoneusage.typeface = sfDisplay
        dataTotalphoneusage.text = resources.getString(R.string.dataTotalphonedataused)


        // Set before dataStats so that mv is initialized when the click listener reads it.
        mv = v
        dataStats(v)


        // Each time the view is created, a new data_graph child is added into
        // data_graph_container.
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        val mFragment1 = data_graph()
        ft.add(R.id.data_graph_container, mFragment1)
        ft.commit()




        return v
    }

    /**
     * Divides by 1048576 (1024 × 1024); for example, 2097152 bytes gives 2.0.
     */
    private fun convertBtoMB(totalBytes: Float): Float {
        return totalBytes / 1048576
    }

}
