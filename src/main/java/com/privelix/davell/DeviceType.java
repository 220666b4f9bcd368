/*
 * Holds one public static, non-final String field A1 whose value is "A1".
 */
package com.privelix.davell;

public class DeviceType {

	public static String A1 = "A1" ;
}
