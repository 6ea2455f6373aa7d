/*
 * Toggles the camera torch each time the broadcast arrives, using the stored "flash" preference as
 * the current state rather than asking the hardware. Both directions require the CAMERA
 * permission; without it nothing changes, not even the preference. From Android M the torch is
 * switched through CameraManager on the first camera id. Older versions open a legacy Camera, set
 * torch mode and start a preview, and later turn it off by releasing that same Camera.
 */
package com.fenvetec.natage

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.util.Log
import com.pixplicity.easyprefs.library.Prefs

class MessageReceiver : BroadcastReceiver() {
    // Each broadcast gets a new receiver, so the legacy camera opened for "on" is kept here for "off".
    companion object {
        var camera: Camera? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Which branch runs depends only on this flag, so it must be written after each successful
        // switch for the next tap to go the other way.
        val isFlashOn = Prefs.getBoolean("flash", false)

        if (!isFlashOn) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

                    try {
                        val cameraId = cameraManager.cameraIdList[0]
                        cameraManager.setTorchMode(cameraId, true)

                    } catch (e: CameraAccessException) {
                        e.printStackTrace()
                        // Returning here leaves the flag false, so the next tap tries to switch on
                        // again.
                        return
                    }
                } else {
                    try {
                        camera = Camera.open()
                        val p = camera?.getParameters()
                        p?.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
                        camera?.setParameters(p)
                        camera?.startPreview()
                    } catch (ex: Exception) {

                        // On failure the camera is released and opened once more; a second failure
                        // leaves the "flash" preference off.
                        try {
                            camera?.stopPreview()
                            camera?.release()

                            camera = Camera.open();
                            val p = camera?.getParameters();
                            p?.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera?.setParameters(p);
                            camera?.startPreview();

                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.d("Error", e.toString())
                            return
                        }

                    }
                }
                // Reached only when switching on did not return early, so the flag records a torch
                // that was actually turned on.
                Prefs.putBoolean("flash", true)
            }
        } else {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

                    try {
                        val cameraId = cameraManager.cameraIdList[0]
                        cameraManager.setTorchMode(cameraId, false)

                    } catch (e: CameraAccessException) {
                        e.printStackTrace()
                    }
                } else {

                    // Relies on the Camera kept in the companion from the "on" call; if it is
                    // null, each safe call is skipped.
                    val p = camera?.getParameters()
                    p?.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                    camera?.setParameters(p)
                    camera?.stopPreview()
                    camera?.release()
                }

                // Written even when turning off failed on M and later, because that catch does not
                // return.
                Prefs.putBoolean("flash", false)
            }
        }
    }

}
