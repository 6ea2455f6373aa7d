/*
 * Holds one list row's image and text, which only code in this module can change.
 */
package layout

import android.graphics.drawable.Drawable

class iscleaning_list_item(img: Drawable, txt: String) {

    var img: Drawable
        internal set
    var txt: String
        internal set

    init {
        this.img = img
        this.txt = txt
    }

}
