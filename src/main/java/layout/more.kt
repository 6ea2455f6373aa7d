/*
 * Builds the "more" screen. onCreateView loads a font, hides MainActivity.mainRelative, inflates
 * the layout, fills myElem with three labels from string resources and binds them to the list
 * through MyListAdapter. It then wires the list rows and three image buttons. A row tap opens a
 * mail composer, the store listing or the privacy policy screen, chosen by position. The buttons
 * open a systemInfo child fragment, a game activity or a Facebook share dialog. onCreate must
 * create shareDialog and callbackManager first, and onActivityResult passes results back to
 * callbackManager.
 */
package layout

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.PrivacyPolicyActivity
import com.fenvetec.natage.R

class more : Fragment() {
	/**
	 * Root view inflated in onCreateView and returned from it; reading it before then throws,
	 * since it is lateinit.
	 */
	lateinit var v : View
	/**
	 * Kept from onCreateView so that MyListAdapter.getView can inflate rows with it.
	 */
	internal lateinit var ly: LayoutInflater
	/**
	 * Loaded from assets on each onCreateView call and used by the header and by every list row.
	 */
	internal lateinit var sfDisplay : Typeface

	/**
	 * Both are created in onCreate, so they are null only before it runs; the share handler checks
	 * them.
	 */
	var callbackManager : CallbackManager? = null
	var shareDialog : ShareDialog? = null

    /**
     * Clears the list first so that a second onCreateView does not add rows twice; positions 0, 1
     * and 2 must match the branches in onItemClick.
     */
    private fun populateElemList (){
		this.myElem.clear()
		this.myElem.add(moreItem(this.resources.getString(R.string.moreFeedback)))
		this.myElem.add(moreItem(this.resources.getString(R.string.moreRateus)))
		this.myElem.add(moreItem(this.resources.getString(R.string.privacy_policy)))
	}

	/**
	 * Wraps the same myElem list object, so changing myElem changes the rows; building it needs
	 * the fragment attached, because activity!! throws otherwise.
	 */
	inner class MyListAdapter: ArrayAdapter<moreItem>(this@more.activity!!.applicationContext, R.layout.more_list_item, this@more.myElem){
		override fun getView(position:Int, convertView: View? , parent: ViewGroup) : View {
			// A recycled row is reused and only a null one is inflated.
			var itemview = convertView
			if(itemview == null)
				itemview = this@more.ly.inflate(R.layout.more_list_item, parent, false)
			val currentElem = this@more.myElem[position]
			val someText: TextView = itemview.findViewById<TextView>(R.id.more_text)
			// The font is set on every bind, because a recycled view may not have had it set yet.
			someText.typeface = this@more.sfDisplay
			someText.text = currentElem.txt
			return itemview
		}
	}

	private val myElem = ArrayList<moreItem>()

	/**
	 * Needs molV set beforehand; onCreateView assigns it just before calling this.
	 */
	private fun populateListView () {
		val adapter = MyListAdapter()
		val d = this.molV
		if(d != null) {
			d.adapter = adapter
		} else {
			println("THAT DONT WORK")
		}
	}

	var molV : ListView? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		shareDialog = ShareDialog(this)
		// Initialize Facebook
		callbackManager = CallbackManager.Factory.create()
	}

	internal var nv : View? = null
	private fun registerClickCallback(v: View) {
		// Same list id as molV, so the listener and the adapter act on one ListView.
		val lv: ListView = v.findViewById(R.id.more_list)

		// OnItemClickListener interface
		// Define what happens when it get set
		lv.onItemClickListener = (object : AdapterView.OnItemClickListener {
			override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				when (position) {
					0 ->{
						// sent email to developers
						val `in` = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@helpdesk.example"))
						// The subject carries the device model and Android release, separated by
						// slashes.
						`in`.putExtra(Intent.EXTRA_SUBJECT, Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + "Battery Saver")
						// Without a mail app there is nothing to open, and the tap does nothing.
						try {
							startActivity(`in`)
						} catch (anfe: android.content.ActivityNotFoundException) {
							anfe.printStackTrace()
						}
					}
					1 -> {
						// this for redirect users to rate us the proper way
						val appPackageName : String = this@more.activity!!.packageName
						// Tries the store app's market scheme first and falls back to the web page
						// when no app handles it.
						try {
							startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
						} catch (anfe: android.content.ActivityNotFoundException) {
							startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
						}
					}
					2 -> {
						// this for redirect user to read the privacy policy
						startActivity(Intent(this@more.context, PrivacyPolicyActivity::class.java))
					}
				}
			}
		})
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
		// The font is read from assets again every time the view is created.
		sfDisplay = Typeface.createFromAsset(activity!!.applicationContext.assets, "fonts/SanFranciscoDisplay-Medium.otf")
		// The main activity's panel is hidden and its animation stopped while this screen shows.
		MainActivity.mainRelative.visibility = View.GONE
		MainActivity.mainRelative.clearAnimation()
		ly = inflater
		// Inflate the layout for this fragment
		v = inflater.inflate(R.layout.fragment_more, container, false)
		v.findViewById<TextView>(R.id.textView8).let {
			it.typeface = sfDisplay
			it.text = resources.getString(R.string.moreSystem)
		}
		// molV must be set before populateListView, or the adapter is never attached.
		molV = v.findViewById(R.id.more_list)
		registerClickCallback(v)
		this.populateElemList()
		this.populateListView()

		v.findViewById<RelativeLayout>(R.id.more_delete).let { insidePanel ->
			v.findViewById<ImageView>(R.id.system_more).let {
				it.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View) {
						// Hides this screen's list and panel, records place 11 and a new title in
						// MainActivity, then adds a new systemInfo into frag_more; each tap adds
						// one more fragment.
						molV!!.visibility = View.GONE
						insidePanel.visibility = View.GONE
						MainActivity.place = 11
						MainActivity.refPageID.text = resources.getString(R.string.regPageSystem)
						val t : FragmentTransaction = childFragmentManager.beginTransaction()
						t.add(R.id.frag_more, systemInfo())
						t.commit()
					}
				})
			}
			v.findViewById<ImageView>(R.id.game_btn).let {
				it.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View?) {
						val intent = Intent(activity, com.fenvetec.natage.thegame.MainActivity::class.java)
						startActivity(intent)
					}
				})
			}
			v.findViewById<ImageView>(R.id.faceBookShare).let {
				it.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View) {
						// Shares a link to the app's store page.
						val linkContent : ShareLinkContent = ShareLinkContent.Builder()
								.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.fenvetec.natage"))
								.build()

						if(shareDialog != null) {
							shareDialog!!.show(linkContent)
						}

						if(shareDialog != null) {
							// The callback is registered after the dialog is shown, on each tap.
							shareDialog!!.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
								override fun onSuccess(sharerResult: Sharer.Result?) {

								}

								override fun onCancel() {
									Log.d("", "")
								}

								override fun onError(facebookException: FacebookException?) {
									Log.d("", "")
								}
							})
						}
					}
				})
			}
		}

		return v
	}

	/**
	 * Passes results on so the share dialog's callback can receive them.
	 */
	override fun onActivityResult (requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (callbackManager != null){
			callbackManager!!.onActivityResult(requestCode, resultCode, data)
		}
	}
}
