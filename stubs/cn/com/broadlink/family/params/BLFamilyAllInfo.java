/*
 * Stand-in for the Wi-Fi module SDK's family detail type (the real SDK can't be had here). The app
 * only names the type in an interface; nothing builds or reads one.
 */
package cn.com.broadlink.family.params;

public class BLFamilyAllInfo {
}
