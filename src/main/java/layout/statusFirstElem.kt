package layout

/**
 * Fixed data for one status element: icon, percent, caption, suffix and right text.
 */
class statusFirstElem(
	val leftIconId: Int, // the drawable for ic
	val percent: Int, // the percent show up in in middle
	val below_percent: String, // the title text for under percent
	val suffix: String, // where the suffix is %,mb,mah,etc...
	val specificRight: Int) // for any filed that have specific right text
