/*
 * Holds one shared Volley request queue and image loader for the whole process, built on the
 * application context. getInstance is synchronized, creates the instance on the first call and
 * ignores the context passed on later calls.
 */
package com.fenvetec.natage

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley

//Volley

class MySingleton private constructor(context: Context) {
    private var mRequestQueue: RequestQueue? = null
    val imageLoader: ImageLoader

    /**
     * Creates the queue lazily from mCtx, so init must set mCtx before this getter is read, or the
     * lateinit field throws.
     */
    val requestQueue: RequestQueue
        get() {
            if (mRequestQueue == null) {
                // getApplicationContext() is key, it keeps you from leaking the
                // Activity or BroadcastReceiver if someone passes one in.
                mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext())
            }
            return mRequestQueue!!
        }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }

    //Image loading
    init {
        mCtx = context.applicationContext
        // Reading the getter builds the queue here; the assignment stores the same instance the
        // getter already saved.
        mRequestQueue = requestQueue
        imageLoader = ImageLoader(mRequestQueue,
                object : ImageLoader.ImageCache {
                    // LruCache counts entries by default, so at most 20 bitmaps keyed by URL are
                    // kept.
                    private val cache = LruCache<String, Bitmap>(20)


                        override fun getBitmap(url: String): Bitmap? {
                            return cache.get(url)
                        }


                    override fun putBitmap(url: String, bitmap: Bitmap) {
                        cache.put(url, bitmap)
                    }


                })

    }

    companion object {

        private var mInstance: MySingleton? = null
        private lateinit var mCtx: Context

        @Synchronized
        fun getInstance(context: Context): MySingleton {

            if (mInstance == null) {
                mInstance = MySingleton(context)
            }
            return mInstance as MySingleton
        }
    }
}
