/*
 * Shows device build facts in a list. onCreateView saves the inflater and inflates the layout,
 * then finds system_list. It fills myElem with thirteen label and value pairs read from Build,
 * binds them through MyListAdapter and makes MainActivity.backButton visible.
 */
package layout

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.R

class systemInfo : Fragment() {
	internal lateinit var ly: LayoutInflater

	/**
	 * Clears first, so repeated view creation does not add rows twice. Prefixing "" turns each
	 * value into a String, so the Int constant Build.VERSION_CODES.BASE shows as 1.
	 */
	private fun populateElemList (){
		this.myElem.clear()
		this.myElem.add(systemInfoItem("MODEL: "		, ""+Build.MODEL))
		this.myElem.add(systemInfoItem("ID: "			, ""+Build.ID))
		this.myElem.add(systemInfoItem("Manufacture: "	, ""+Build.MANUFACTURER))
		this.myElem.add(systemInfoItem("SERIAL: "		, ""+Build.SERIAL))
		this.myElem.add(systemInfoItem("brand: "		, ""+Build.BRAND))
		this.myElem.add(systemInfoItem("Type: "			, ""+Build.TYPE))
		this.myElem.add(systemInfoItem("User: "			, ""+Build.USER))
		this.myElem.add(systemInfoItem("BASE: "			, ""+Build.VERSION_CODES.BASE))
		this.myElem.add(systemInfoItem("INCREMENTAL: "	, ""+Build.VERSION.INCREMENTAL))
		this.myElem.add(systemInfoItem("SDK:  "			, ""+Build.VERSION.SDK))
		this.myElem.add(systemInfoItem("BOARD: "		, ""+Build.BOARD))
		this.myElem.add(systemInfoItem("HOST: "			, ""+Build.HOST))
		this.myElem.add(systemInfoItem("Version Code: "	, ""+Build.VERSION.RELEASE))
	}

	/**
	 * Backed by the same myElem list object; construction needs the fragment attached, because
	 * activity!! throws otherwise.
	 */
	private inner class MyListAdapter : ArrayAdapter<systemInfoItem>{
		constructor() : super(this@systemInfo.activity!!.applicationContext, R.layout.systeminfoelem, this@systemInfo.myElem){
		}
		override fun getView(position:Int, convertView: View? , parent: ViewGroup) : View {
			var itemview = convertView
			if(itemview == null)
				// Rows are inflated only when no recycled view is given.
				itemview = this@systemInfo.ly.inflate(R.layout.systeminfoelem, parent, false)
			val currentElem = this@systemInfo.myElem[position]
			// Label and value go into two separate TextViews of the row layout.
			itemview.findViewById<TextView>(R.id.sysLeftText).text = currentElem.leftText
			itemview.findViewById<TextView>(R.id.sysRightText).text = currentElem.rightText

			return itemview
		}
	}

	private val myElem = ArrayList<systemInfoItem>()

	/**
	 * Attaches the adapter only when molV has been found.
	 */
	private fun populateListView () {
		val adapter = MyListAdapter()
		if(this.molV != null) {
			this.molV!!.adapter = adapter
		} else {
			println("THAT DONT WORK")
		}
	}

	internal var molV : ListView? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this fragment
		ly = inflater
		val v = inflater.inflate(R.layout.fragment_system_info, container, false)
		// The cast throws if system_list is not a ListView.
		molV = v.findViewById(R.id.system_list) as ListView
		this.populateElemList()
		this.populateListView()
		MainActivity.backButton.visibility = View.VISIBLE
		return v
	}
}
