/*
 * Holds the label text of one row in the more list.
 */
package layout

class moreItem(txt : String) {
	var txt : String = txt
		internal set
}
