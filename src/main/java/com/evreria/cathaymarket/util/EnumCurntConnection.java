/*
 * Kinds of network connection the app tells apart, including none and unknown.
 */
package com.evreria.cathaymarket.util;

public enum EnumCurntConnection {

	NONE, UNKNOWN, WIFI, GPRS, G3

}
