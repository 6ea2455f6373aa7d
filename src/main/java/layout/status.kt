/*
 * Builds a status page as a list of rows for memory use, mobile or Wi-Fi data use, storage use, a
 * game entry and a flashlight switch. onCreateView first gathers RAM, storage and data figures
 * into fields, then fills myElem from those fields. The inner adapter turns each row into a view,
 * choosing its right-hand widgets by the row's specificRight code. Row taps swap fragments through
 * MainActivity, and the flashlight switch drives the torch through CameraManager on API 23 and up,
 * or through a Camera object held in a field on older devices. Battery helpers read the sticky
 * ACTION_BATTERY_CHANGED broadcast to give a percentage, a time estimate and charging state.
 */
package layout

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.R

import kotlinx.android.synthetic.main.fragment_status.view.*
import kotlinx.android.synthetic.main.status_item.view.*

import java.text.DecimalFormat
import java.util.ArrayList

public class status : Fragment() {

    internal lateinit var v: View
    /**
     * Backing list for the adapter; the adapter is built over this same list object, so the rows
     * it shows are whatever this list holds when the ListView lays out.
     */
    private val myElem = ArrayList<statusFirstElem>()
    internal var molV: ListView? = null
    internal var nv: View? = null
    internal lateinit var leftText: TextView
    internal lateinit var rightmb: TextView
    internal lateinit var rightbtn:  TextView
    internal lateinit var rightavailabe:  TextView
    internal lateinit var ly: LayoutInflater
    internal lateinit var myView: View
    internal var mySavedView: View? = null
    internal lateinit var driveGB: TextView
    internal var request: AdRequest? = null
    internal lateinit var theDataText: String
    internal lateinit var dataMobile: String
    internal lateinit var driveT: TextView
    internal lateinit var dtdetail: TextView
    internal var ramBytesAvailable: Long = 0
    internal var driveBytesAvailable: Long = 0
    internal var bigPercentText: TextView? = null
    internal var tx: TextView? = null
    internal var myChargingIcon: ImageView? = null
    internal var myPercentText: TextView? = null
    internal lateinit var belowLeftText: TextView
    internal var percentRamUsed: Int = 0
    internal var percentHardDriveUsed: Int = 0
    /**
     * Last battery percentage written by the receiver from myBatteryPercent.
     */
    internal var printedPercent = 0
    private var stateFlash: Boolean = false
    private lateinit var flashSwitch : Switch
    /**
     * Duration of the next row's slide-in; each animated bind adds 200 ms, so the first five rows
     * take 500, 700, 900, 1100 and 1300 ms.
     */
    internal var animateTime: Long = 500
    /**
     * Count of binds still given a slide-in duration; once it reaches 0, later binds skip the
     * duration and nbBlock stays 0.
     */
    internal var nbBlock: Int = 5
    /**
     * Torch camera for devices below API 23; set by turnOnFlash and released by turnOffFlash or
     * onDestroy.
     */
    var camera: Camera? = null
    /**
     * Request code that onRequestPermissionsResult matches before turning the torch on.
     */
    private val REQUEST_PERMISSIONS_CAMERA: Int = 102

    /**
     * Reads percentRamUsed, percentHardDriveUsed and theDataText, so memoryANDhardDriveUsed and
     * dataStats must run first; theDataText is lateinit and would throw if read earlier. Clearing
     * first keeps a second call from adding duplicate rows. Argument order is icon, number, label,
     * suffix, row code, so the memory row shows e.g. "75%" above its label.
     */
    private fun populateElemList() { myElem.clear()
        myElem.add(statusFirstElem(R.mipmap.ico_memory,  percentRamUsed, resources.getString(R.string.statusListMemoryUsed), "%", 1))
        myElem.add(statusFirstElem(R.mipmap.ico_data_status,  0, theDataText, "", 3)) //POUR LES DONNEE MOBILES --------------------------------------!!!---
        myElem.add(statusFirstElem(R.mipmap.ico_hard,  percentHardDriveUsed, resources.getString(R.string.statusListHardDrive), "%", 2))
        myElem.add(statusFirstElem(R.drawable.mgame,  2048, "", "", 10))
        myElem.add(statusFirstElem(R.drawable.ic_flashlight,  0, resources.getString(R.string.flashlight), "", 8))
    }

    /**
     * Only attaches the adapter; rows come from myElem, which onCreateView fills on the following
     * call.
     */
    private fun populateListView() {
        val adapter = MyListAdapter()
        if (molV != null) {
            molV?.adapter = adapter
        } else {
            System.out.println("THAT DONT WORK")
        }
    }

    /**
     * Adapter over myElem that inflates rows with the saved inflater ly, so onCreateView must set
     * ly before the list asks for views.
     */
    private inner class MyListAdapter : ArrayAdapter<statusFirstElem>(activity!!.applicationContext, R.layout.status_item, myElem) {

        /**
         * Every bind first makes all shared right-side widgets visible, then the specificRight
         * branch hides those the row does not use; a recycled convertView therefore gets its
         * visibility reset rather than keeping the last row's layout.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var itemView = convertView

            if (itemView == null) {
                itemView = ly.inflate(R.layout.status_item, parent, false)
            }
            // Slides the row up from 800 px below; a bind after nbBlock hits 0 still gets this
            // animation but with no duration set.
            var animation: Animation = TranslateAnimation(0f, 0f, 800f, 0f)

                if (nbBlock > 0) {
                    animation.duration = animateTime
                    animateTime += 200
                    nbBlock -= 1
                }
                itemView!!.animation = animation

            val elem =  myElem[position]
            // During the first-run tutorial, every row but the first gets an overlay, and row 4
            // also shows a second marker.
            if (MainActivity.firstTimeMemStatus == true) {
                if (position != 0) {
                    itemView!!.firstTimeElemList.visibility = View.VISIBLE
                    if (position == 4)
                        itemView!!.firstTimeStatusPub.visibility = View.VISIBLE
                }
            }
            // Field holds the switch of the most recently bound row, not necessarily the
            // flashlight row.
            flashSwitch = itemView!!.switch_compat
            itemView!!.status_left_img.setImageResource(elem.leftIconId)

            val myfont: Typeface = Typeface.createFromAsset(activity!!.applicationContext.getAssets(),"fonts/SanFranciscoDisplay-Medium.otf")
            leftText = itemView!!.status_left_text
            leftText.setTypeface(myfont)
            belowLeftText = itemView!!.status_text_below
            belowLeftText.setTypeface(myfont)




            // The flashlight row is found by comparing its label with the flashlight string, not
            // by its row code; its row code 8 later falls into the final branch, which hides all
            // right-side widgets.
            if (elem.below_percent == getString(R.string.flashlight)) { //set textview down if its flash
                leftText.text = elem.below_percent //set up flash
                belowLeftText.text = getString(R.string.off)
                itemView!!.imageView2.visibility = View.GONE
                flashSwitch.visibility = View.VISIBLE
                // turnOnFlash and turnOffFlash write to belowLeftText, which later binds of other
                // rows overwrite, so each toggle points it back at this row's text.
                val flashText = belowLeftText

                flashSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                        belowLeftText = flashText
                        if (isChecked == true) { // turn on Flashlight
                            // Both checked and unchecked states ask for the camera permission when
                            // it is missing; onRequestPermissionsResult only ever turns the torch
                            // on afterwards.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(
                                        arrayOf(Manifest.permission.CAMERA),
                                        REQUEST_PERMISSIONS_CAMERA);
                            } else {
                                turnOnFlash()
                            }
                        } else {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(
                                        arrayOf(Manifest.permission.CAMERA),
                                        REQUEST_PERMISSIONS_CAMERA);
                            } else {
                                turnOffFlash()
                            }
                        }

                    }

                })

            } else {
                // Number plus suffix, e.g. 75 and "%" give "75%"; the game row shows its number
                // 2048 with no suffix, and the data row's "0" is replaced by dataMobile in branch
                // 3.
                leftText.text = elem.percent.toString() + elem.suffix //set percent en chiffre
                belowLeftText.text = elem.below_percent //affiche le text en dessous en fct de la list
            }
            rightmb = itemView!!.status_memory_mb
            rightmb.setTypeface(myfont)
            rightavailabe = itemView!!.status_memory_availableText
            rightavailabe.setTypeface(myfont)
            rightavailabe.setText(R.string.statusListAvailable)
            rightbtn = itemView!!.status_memory_boostButton
            rightbtn.setText(R.string.statusListBoost)
            rightbtn.setTypeface(myfont)

            rightmb.visibility = View.VISIBLE
            rightavailabe.visibility = View.GONE
            rightbtn.visibility = View.VISIBLE

            dtdetail = itemView!!.status_data_det
            dtdetail.setText(R.string.statusListDetails)
            dtdetail.visibility = View.VISIBLE
            dtdetail.setTypeface(myfont)
            driveGB = itemView!!.drive_gb_right
            driveGB.setTypeface(myfont)
            driveT = itemView!!.drive_text_right
            driveT.setText(R.string.statusListSpaceLeft)
            driveT.setTypeface(myfont)
            driveT.visibility = View.VISIBLE
            driveGB.visibility = View.VISIBLE

            dtdetail = itemView!!.status_data_det
            dtdetail.setText(R.string.statusListDetails)
            dtdetail.visibility = View.VISIBLE
            dtdetail.setTypeface(myfont)
            driveGB = itemView!!.drive_gb_right
            driveGB.setTypeface(myfont)
            driveT = itemView!!.drive_text_right
            driveT.setText(R.string.statusListSpaceLeft)
            driveT.setTypeface(myfont)
            driveT.visibility = View.VISIBLE
            driveGB.visibility = View.VISIBLE

            var cleanButton = itemView!!.CleanButtonstatus
            cleanButton.setTypeface(myfont)
            cleanButton.visibility = View.VISIBLE
            var s = resources.getString(R.string.memoryClean)
            cleanButton.text = MainActivity.firstLetterMaj(s)

            val adView = itemView!!.adView


            // Code 1, the memory row: free RAM in human units with the available label and boost
            // button.
            if (elem.specificRight == 1) {
                cleanButton.visibility = View.GONE
                dtdetail.visibility = View.GONE
                driveT.visibility = View.GONE
                driveGB.visibility = View.GONE

                rightavailabe.visibility = View.VISIBLE
                rightmb.text = bytesToHuman(ramBytesAvailable)
                rightmb.setTypeface(myfont)
                rightbtn.setTypeface(myfont)
            } else if (elem.specificRight == 2) {
                dtdetail.visibility = View.GONE
                rightmb.visibility = View.GONE
                rightavailabe.visibility = View.GONE

                rightbtn.visibility = View.GONE
                driveGB.text = bytesToHuman(driveBytesAvailable)
                driveT.setTypeface(myfont)
                driveGB.setTypeface(myfont)
            } else if  (elem.specificRight == 3) {
                cleanButton.visibility = View.GONE
                driveT.visibility = View.GONE
                driveGB.visibility = View.GONE
                rightmb.visibility = View.GONE
                rightavailabe.visibility = View.GONE
                rightbtn.visibility = View.GONE
                leftText.text = dataMobile
                dtdetail.setTypeface(myfont)
            } else if  (elem.specificRight == 5) {
                cleanButton.visibility = View.GONE
                dtdetail.visibility = View.GONE
                driveT.visibility = View.GONE
                driveGB.visibility = View.GONE
                rightmb.visibility = View.GONE
                rightavailabe.visibility = View.GONE
                rightbtn.visibility = View.GONE
                leftText.visibility = View.GONE
                belowLeftText.visibility = View.GONE
                val viewww: RelativeLayout = itemView!!.relativeLayout

                val h = viewww.height
                println(h)
            } else if  (elem.specificRight == 7) {
                cleanButton.visibility = View.GONE
                driveT.visibility = View.GONE
                driveGB.visibility = View.GONE
                rightmb.visibility = View.GONE
                rightavailabe.visibility = View.GONE
                rightbtn.visibility = View.GONE
                leftText.text = dataMobile
                dtdetail.setTypeface(myfont)
            } else {
                cleanButton.visibility = View.GONE
                dtdetail.visibility = View.GONE
                driveT.visibility = View.GONE
                driveGB.visibility = View.GONE
                rightmb.visibility = View.GONE
                rightavailabe.visibility = View.GONE
                rightbtn.visibility = View.GONE
            }

            return itemView!!
        }
    }

    /**
     * registerReceiver with a null receiver returns the last sticky battery intent without
     * subscribing. Level 45 and scale 100 give 45; the fraction is truncated, so 0.499 gives 49.
     */
    private fun batteryPercent() : Int{
        var percent: Int = 0
        var iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        var intentBattery = activity!!.getApplicationContext().registerReceiver(null, iFilter)

        var levelBattery = intentBattery!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        var scaleBattery = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        percent = ((levelBattery / scaleBattery.toFloat()) * 100).toInt()
        return (percent)
    }

    /**
     * Estimates runtime as a full-charge budget of 67560 s scaled by the whole-number battery
     * percent, then cut by 1.2% per degree above 25 °C.
     */
    private fun remaingTime(): String {
        var iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        var intentBattery = activity!!.getApplicationContext().registerReceiver(null, iFilter)
        var levelBattery = intentBattery!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        var scaleBattery = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The temperature extra is in tenths of a degree, so 350 means 35.0 °C.
        var temp: Int = intentBattery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        var floatTemp: Float = temp.toFloat() / 10
        var convTemp: Float = 25.toFloat()
        // degrees above 25 shorten the estimate
        if (floatTemp > convTemp)
            floatTemp = floatTemp - convTemp
        else
            floatTemp = 0.toFloat()
        // Worked case: 50% and 35.0 °C give 50 * 67560 / 100 = 33780 s, then the factor 1 - 10 /
        // 100 * 1.2 = 0.88 gives 29726.4 s.
        var battTime: Float = ((levelBattery / scaleBattery.toFloat()) * 100).toInt() * 67560.0f / 100
        battTime *= (1 - (floatTemp / 100 * 1.2f))
        // Continuing the example, 29726.4 / 3600 gives 8 hours, and the leftover 926.4 s gives 15
        // minutes, returned as "8H15".
        var hour: Int = (battTime / 3600).toInt()

        var min: Int = ((battTime % 3600) / 60).toInt()
        return (hour.toString() + "H" + min.toString())
    }

    /**
     * Sets theDataText and dataMobile, which populateElemList and the data row read later.
     */
    private fun dataStats() {
        var save = activity!!.getSharedPreferences("data_info", Context.MODE_PRIVATE)

        // A mobile receive count of exactly 0 is taken to mean the phone has only used Wi-Fi; any
        // other value, including the -1 TrafficStats returns when unsupported, takes the mobile
        // branch.
        if (TrafficStats.getMobileRxBytes().toFloat() == 0.toFloat())
        {
            theDataText = resources.getString(R.string.statusListPhoneWifiUsed)
            val saveIntValueMobile = save.getFloat("realWifi", 0.toFloat())
            // Stored byte counts under 1024 show as "0 MB"; larger ones go through bytesToHuman,
            // so 5242880 shows as "5 MB".
            if (saveIntValueMobile < 1024)
                dataMobile = ("0 MB")
            else {
                val strUploadMobile = bytesToHuman(saveIntValueMobile.toLong())
                dataMobile = (strUploadMobile)
            }
        }
        else {
            theDataText = resources.getString(R.string.statusListPhoneDataUsed)
            val saveIntValueMobile = save.getFloat("realMobile", 0.toFloat())
            if (saveIntValueMobile < 1024) {
                dataMobile = ("0 MB")
            } else {
                val strUploadMobile = bytesToHuman(saveIntValueMobile.toLong()) // MobileData
                dataMobile = (strUploadMobile)
            }
        }
    }

    /**
     * Registers a live receiver that rewrites bigPercentText and the shared gradient; as
     * ACTION_BATTERY_CHANGED is sticky, onReceive runs once at once with the current state.
     */
    private fun myBatteryPercent() {
        var broadcastReceiver: BroadcastReceiver? = null
        var iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var levelBattery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                var scaleBattery = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Same level over scale computation as batteryPercent, truncated to a whole
                // percent.
                printedPercent = ((levelBattery / scaleBattery.toFloat()) * 100).toInt()
                bigPercentText!!.setText("" + printedPercent)

                var fromCol = 0xff3daca5.toInt()
                var toCol = 0xff39f0a9.toInt()

                // At 50% and above the first pair of colors stays; 20 to 49 switch to a second
                // pair and under 20 to a third.
                if (printedPercent < 50) {
                    if (20 <= printedPercent && 50 >= printedPercent) {
                        fromCol = 0xfff5503a.toInt()
                        toCol = 0xfffccd28.toInt()
                    }else if (printedPercent < 20) {
                        fromCol = 0xffe3497f.toInt()
                        toCol = 0xfff5503a.toInt()
                    }
                }
                // The gradient receives toCol first, then fromCol.
                MainActivity.gradient.setColors(intArrayOf(toCol, fromCol))
            }
        }
        activity!!.getApplicationContext().registerReceiver(broadcastReceiver, iFilter)
    }

    /**
     * Registers a live receiver that toggles between the percent text and the charging icon on
     * each battery broadcast.
     */
    private fun stateBattery() {
        var broadcastReceiver: BroadcastReceiver? = null
        var iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var status:Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging, so the icon stays shown while plugged in at
                // 100%.
                val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                if (isCharging == true){
                    myPercentText!!.visibility = View.INVISIBLE
                    myChargingIcon!!.visibility = View.VISIBLE
                } else {
                    myPercentText!!.visibility = View.VISIBLE
                    myChargingIcon!!.visibility = View.INVISIBLE
                }
            }
        }
        activity!!.getApplicationContext().registerReceiver(broadcastReceiver, iFilter)
    }

    /**
     * Stores free RAM and free storage bytes plus used percentages for populateElemList and the
     * adapter to read.
     */
    private fun memoryANDhardDriveUsed() {
        val activityManager = activity!!.applicationContext.
                getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val freeMemory = memoryInfo.availMem

        // Multiplying by 100 before the Long division keeps the whole-number percent; 1 GiB free
        // of 4 GiB gives 100 - 25 = 75.
        val percentRam = 100 - (100 * memoryInfo.availMem) / memoryInfo.totalMem
        val percentStorage = 100 - (100 * getAvailableSpaceInBytes()) / getTotalSpaceInBytes()

        ramBytesAvailable = freeMemory
        driveBytesAvailable = getAvailableSpaceInBytes()
        percentRamUsed = percentRam.toInt()
        percentHardDriveUsed = percentStorage.toInt()
    }

    /**
     * Replaces the page in fragment_container and records the page code in MainActivity.place;
     * codes 3, 4 and 5 also pick header colors 1, 2 and 5, and any other code leaves the color
     * unchanged.
     */
    private fun swapFrag(mf: Fragment, value: Int) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.fragment_container, mf)
        transaction.commit()
        MainActivity.place = value
        if (value == 3)
            MainActivity.changeColor(1)
        else if (value == 4)
            MainActivity.changeColor(2)
        else if (value ==5)
            MainActivity.changeColor(5)
    }

    /**
     * Row 0 and row 2 open the memory page, row 1 the data page, row 3 starts the game activity,
     * and row 4 (flashlight) does nothing on tap.
     */
    private fun registerClickCallback(rootView: View) {
        val listV = rootView.findViewById<ListView>(R.id.listV)
        listV.onItemClickListener = AdapterView.OnItemClickListener { parent, viewClicked, position, id ->
            if (MainActivity.firstTimeMemStatus == true) {
                MainActivity.refPageID.text = resources.getString(R.string.regPageMemory)
                swapFrag(memory(), 3)
            } else   if (position == 0) {
                MainActivity.refPageID.text = resources.getString(R.string.regPageMemory)
                swapFrag(memory(), 3)
            } else if (position == 1) {
                MainActivity.refPageID.text = resources.getString(R.string.regPageData)
                swapFrag(data(), 4)
            } else if (position == 2) {
                MainActivity.refPageID.text = resources.getString(R.string.regPageMemory)
                swapFrag(memory(), 3)
            } else if (position == 3) {
                val intent = Intent(activity, com.fenvetec.natage.thegame.MainActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Only a grant for the camera in the first result slot turns the torch on; a denial leaves the
     * switch as the user set it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == REQUEST_PERMISSIONS_CAMERA && permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            var permissionCam = permissions[0].equals(android.Manifest.permission.CAMERA);
            if (permissionCam && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                stateFlash = true
                turnOnFlash()
            }
        }
    }

    /**
     * Ends by writing the "on" text to belowLeftText, so the flashlight row's listener must have
     * pointed that field at its own row first.
     */
    fun turnOnFlash() {

        // From API 23 the torch is switched by camera id without opening the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraManager = context?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                // Uses the first listed camera id; an empty list or a camera without a flash
                // throws, which is printed and swallowed, and the row text still changes.
                val cameraId: String = cameraManager.getCameraIdList()[0]
                cameraManager.setTorchMode(cameraId, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // Before API 23 the torch needs an open Camera in preview; it is kept in camera until
            // turnOffFlash or onDestroy releases it.
            try {
                camera = Camera.open()
                val param = camera?.parameters
                param?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera?.parameters = param
                camera?.startPreview()
            } catch (e: Exception) {
                // Second try: releases whatever camera the field holds, then opens and configures
                // a fresh one once more.
                try {
                    camera?.stopPreview()
                    camera?.release()
                    camera = Camera.open()
                    var p: Camera.Parameters? = camera?.parameters;
                    p?.flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                    camera?.parameters = p;
                    camera?.startPreview();
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("Error", Unit.toString())
                }
            }
        }
        // Runs whether or not the torch call succeeded.
        belowLeftText.text = getString(R.string.on) //status
    }

    /**
     * Mirrors turnOnFlash: CameraManager on API 23 and up, the held Camera below, then the row
     * text is set.
     */
    fun turnOffFlash() {

        // Errors here are printed and swallowed, as in turnOnFlash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraManager = context?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val cameraId: String = cameraManager.getCameraIdList()[0]
                cameraManager.setTorchMode(cameraId, false)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // On the legacy path the Camera from turnOnFlash is released here, or in onDestroy.
            val param = camera?.parameters
            param?.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera?.parameters = param
            camera?.stopPreview()
            camera?.release()

        }
        belowLeftText.text = "Off"// status
    }

    // Releases a legacy Camera still held for the torch when the page goes away.
    override fun onDestroy() {
        super.onDestroy()
        camera?.release()
    }

    /**
     * Order matters: ly must be set before the adapter inflates rows, and the stat gatherers must
     * run before populateElemList reads their fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        MainActivity.refPageID.text = resources.getString(R.string.regPageStatus)
        val myfont: Typeface = Typeface.createFromAsset(activity!!.applicationContext.getAssets(),"fonts/SanFranciscoDisplay-Medium.otf")
        ly = inflater
        v = inflater.inflate(R.layout.fragment_status, container, false)
        myView = v

        // Kept in molV so populateListView can attach the adapter; registerClickCallback looks the
        // list up again from the root view.
        molV = v.findViewById<ListView>(R.id.listV)
        registerClickCallback(v)
        memoryANDhardDriveUsed()
        dataStats()
        populateListView()
        populateElemList()
        MainActivity.mainRelative.visibility = View.VISIBLE
        if (MainActivity.firstTimeMemStatus == true) {
            v.relativeMainTutostatus.visibility = View.VISIBLE
            v.tapherestatus.text = resources.getString(R.string.tutoappuie)
            v.tapherestatus.setTypeface(myfont)
            v.main_tuto_status.startAnimation(AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.anim_tutomainstatus))
        }
        // MainActivity.animDone makes the scaling animation on the big percent text play only the
        // first time this page is built while the flag is false.
        if (MainActivity.animDone == false) {
            val myAnim = AnimationUtils.loadAnimation(activity, R.anim.scaling)
            MainActivity.bigPercentText.startAnimation(myAnim)
            MainActivity.animDone = true
        }

        return v
    }

    companion object {
        /**
         * For the primary external storage volume.
         */
        fun getAvailableSpaceInBytes(): Long {
            // Both storage helpers read the primary external storage path; block counts are
            // widened to Long before multiplying so large volumes do not overflow Int.
            var roots = Environment.getExternalStorageDirectory().path
            val stat = StatFs(roots)
            return stat.availableBlocks.toLong() *stat.blockSize.toLong()
        }

        fun getTotalSpaceInBytes(): Long {
            val roots = Environment.getExternalStorageDirectory().path
            val stat = StatFs(roots)
            return stat.blockCount.toLong() * stat.blockSize.toLong()
        }

        /**
         * Up to two decimals with trailing zeros dropped, so 4.5 gives "4.5" and 4.6566 gives
         * "4.66".
         */
        fun floatForm(d: Double): String {
            val format = DecimalFormat("#.##")
            return format.format(d)
        }

        /**
         * Pattern "#" rounds to a whole number with DecimalFormat's default half-even rounding, so
         * 2.5 gives "2".
         */
        fun belowGB(d: Double): String {
            val format = DecimalFormat("#")
            return format.format(d)
        }

        /**
         * Uses binary units of 1024; Eb is 1024^6, which still fits in a Long.
         */
        fun bytesToHuman(size: Long): String {
            val Kb: Long = (1 * 1024).toLong()
            val Mb: Long = Kb * Kb
            val Gb: Long = Mb * Kb
            val Tb: Long = Gb * Kb
            val Pb: Long = Tb * Kb
            val Eb: Long = Pb * Kb

            // Below 1 KiB the raw count is printed with "Byte"; KB and MB are whole numbers, e.g.
            // 1536 bytes gives 1.5 rounded half-even to "2 KB".
            return if (size < Kb) belowGB(size.toDouble()) + " Byte" else
                if (size >= Kb && size < Mb)
                    belowGB(size.toDouble() / Kb) + " KB" else
                    if (size >= Mb && size < Gb)
                        belowGB(size.toDouble() / Mb) + " MB" else
                        if (size >= Gb && size < Tb) {
                            var temp = size.toDouble() / Gb
                            if (temp >= 10) {
                                belowGB(size.toDouble() / Gb) + " GB"
                            } else
                                floatForm(size.toDouble() / Gb) + " GB"
                        } else
                            if (size >= Tb && size < Pb)
                                floatForm(size.toDouble() / Tb) + " TB" else
                                if (size >= Pb && size < Eb)
                                    floatForm(size.toDouble() / Pb) + " PB" else
                                    if (size >= Eb)
                                        floatForm(size.toDouble() / Eb) + " EB" else "???"
        }
    }

}
