/*
 * Plays a two-stage launch animation. The fondu fade runs on the background layout, and its end
 * listener hides that layout and starts splashbackanime on splashEclair. The second listener's
 * callbacks are all empty, so nothing follows the second stage.
 */
package com.fenvetec.natage

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

class SplashScreen:Activity() {
    override fun onCreate( savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splashscreen)
        // These casts throw if the ids are missing from splashscreen or aren't RelativeLayouts.
        val backgroundImage =  findViewById(R.id.splash_back) as RelativeLayout
        val splashEclair = findViewById(R.id.splash_eclair) as RelativeLayout
        val fadeAnimation = AnimationUtils.loadAnimation(getBaseContext(),R.anim.fondu);
        backgroundImage.startAnimation(fadeAnimation)
        // Two steps: fade the background, then hide it and start the second animation on splashEclair.
        fadeAnimation.setAnimationListener( object:Animation.AnimationListener {
            override fun onAnimationEnd( animation:Animation) {
                // Hidden only after the fade ends, so it doesn't linger under splashEclair.
                backgroundImage.setVisibility(View.GONE);
                        // this@SplashScreen is needed because a plain this here is the animation
                        // listener.
                        val splashBackAnimation = AnimationUtils.loadAnimation(this@SplashScreen.getBaseContext(),R.anim.splashbackanime);
                splashEclair.startAnimation(splashBackAnimation);
                               // Every callback is empty, so the screen stays as the animation
                               // leaves it.
                               splashBackAnimation.setAnimationListener( object:Animation.AnimationListener {
                    override fun onAnimationEnd( animation:Animation) {
                    }

                    override fun onAnimationRepeat( animation:Animation) {
                    }

                    override fun onAnimationStart( animation:Animation) {
                    }

                })
            }

            // Repeat and start events of the fade are ignored; only its end drives the next stage.
            override fun onAnimationRepeat( animation:Animation) {
            }

            override fun onAnimationStart( animation:Animation) {
            }
        })

    }
}
