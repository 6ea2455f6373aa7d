/*
 * Holds one row's label and value text for the device info list.
 */
package layout

class systemInfoItem(val leftText: String, val rightText: String)
