/*
 * Inflates the ad layout, initializes the mobile ads SDK with the application context, then builds
 * an ad request and loads it into the layout's AdView, keeping the request in a companion field.
 */
package layout

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.fenvetec.natage.R

class admobFrag : Fragment() {


    companion object {
        /**
         * Assigned on every onCreateView, so it holds the latest request; reading it before any
         * view is created throws UninitializedPropertyAccessException.
         */
        lateinit var request: AdRequest
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_admob, container, false)

        val activity = activity!!
        MobileAds.initialize(activity.applicationContext, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX")

        val mAdView = view.findViewById(R.id.adView) as AdView
        request = AdRequest.Builder().build()
        mAdView.loadAd(request)

        return view

    }


}
