/*
 * Shows a battery score read from preferences, picks a message by its value, and tracks charging
 * state through battery-change broadcasts. onCreateView inflates the views, fills the score and
 * message, wires the boost button to open OptBatteryActivity, then calls stateBattery, which
 * registers a receiver on the application context; onDestroyView unregisters it. The receiver
 * writes to the same view fields, so they must be set before stateBattery runs. swapFrag replaces
 * the fragment in the activity's container and records the new place on MainActivity.
 */
package layout

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.R
import com.fenvetec.natage.thegame.OptBatteryActivity

class charge : Fragment() {

    internal lateinit var sfDisplay: Typeface
    internal lateinit var ly: LayoutInflater
    internal lateinit var v: View
    /**
     * Assigned in onCreateView before the receiver exists; the receiver updates this image and the
     * two text fields below.
     */
    internal lateinit var charge_healIMG: ImageView
    internal lateinit var charge_numberHeal: TextView
    internal lateinit var charge_below: TextView
    /**
     * Null until stateBattery runs; onDestroyView passes it to unregisterReceiver.
     */
    private var br: BroadcastReceiver? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.post { }

    }


    private fun stateBattery() {
        br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                // -1 comes back when the intent has no status extra, and it counts as not
                // charging.
                val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging, so it also gets the on-charge text.
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

                // Resources can only be read while attached.
                if (isAdded) {
                    if (isCharging) {
                        charge_below.setText(resources.getString(R.string.chargeOnCharge))
                    } else {
                        charge_numberHeal.setVisibility(View.VISIBLE)
                        charge_below.setText(resources.getString(R.string.chargeHealthScore))
                        charge_healIMG.setImageResource(R.mipmap.ico_health)
                    }

                }
            }
        }

        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current status at once and
        // the texts update without waiting for a change.
        getActivity()!!.getApplicationContext().registerReceiver(br, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    }


    // Each view registers its own receiver, so it is unregistered with the view.
    override fun onDestroyView() {
        super.onDestroyView()
        activity!!.applicationContext.unregisterReceiver(br)
    }

    private fun swapFrag(mf: Fragment, nx: Int) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.fragment_container, mf)
        transaction.commit()

        // Only 3, 4 and 5 change the colour: for example nx 4 calls changeColor(2), and any other
        // value leaves the colour unchanged.
        MainActivity.place = nx

        if (nx == 3) {
            MainActivity.changeColor(1)
        } else if (nx == 4) {
            MainActivity.changeColor(2)
        } else if (nx == 5) {
            MainActivity.changeColor(5)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val mSharedPreference = activity!!.getSharedPreferences("chargeAlgo", Context.MODE_PRIVATE)
        // With no saved score the default 7 is used, which selects the chargeYourphoneis text.
        val numberInt = mSharedPreference.getInt("noteCharge", 7)

        ly = inflater
        v = inflater.inflate(R.layout.fragment_charge, container, false)

        sfDisplay = Typeface.createFromAsset(activity!!.getApplicationContext().getAssets(), "fonts/SanFranciscoDisplay-Medium.otf")
        charge_healIMG = v.findViewById(R.id.charge_healIMG) as ImageView
        charge_numberHeal = v.findViewById(R.id.charge_NumberText) as TextView
        charge_numberHeal.setTypeface(sfDisplay)
        charge_numberHeal.setText("" + numberInt.toString())

        val charge_textdepending = v.findViewById(R.id.charge_textdepending) as TextView

        // Branches are tested in order: 4 hits the first, any other value up to 6 (negatives
        // included) the second, 7 to 9 the third, 10 the fourth, and above 10 keeps the inflated
        // text.
        if (numberInt == 4) {
            charge_textdepending.setText(resources.getString(R.string.chargeIthasbeen))

        } else if (numberInt <= 6) {
            charge_textdepending.setText(resources.getString(R.string.chargeYoushouldclean))

        } else if (numberInt <= 9) {
            charge_textdepending.setText(resources.getString(R.string.chargeYourphoneis))

        } else if (numberInt == 10) {
            charge_textdepending.setText(resources.getString(R.string.chargeyourabattery))

        }

        charge_below = v.findViewById(R.id.charge_belowIMG) as TextView
        charge_below.setTypeface(sfDisplay)
        val myBtn = v.findViewById(R.id.charge_btnBoost) as Button
        myBtn.setTypeface(sfDisplay)

        val btn = resources.getString(R.string.statusListBoost)

        myBtn.setText(MainActivity.fullUpperString(btn))
        myBtn.setOnClickListener {
            val intent = Intent(context, OptBatteryActivity::class.java)
            startActivity(intent)
        }



        // Shows MainActivity's shared mainRelative view each time this fragment's view is created.
        MainActivity.mainRelative.setVisibility(View.VISIBLE)
        // Runs last because the sticky broadcast can reach the receiver right away and it needs
        // the view fields set.
        stateBattery()
        return v

    }


}
