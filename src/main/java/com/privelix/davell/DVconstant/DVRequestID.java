/*
 * A single shared request ID: the int constant MESSAGE, with the value 1.
 */
package com.privelix.davell.DVconstant;

public class DVRequestID {

	public static final int MESSAGE = 1;
}
