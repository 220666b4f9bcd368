/*
 * Listener contract with a single no-argument callback, deviceChange.
 */
package com.privelix.davell.Voice.service;

public  interface BLLocalDeviceListener {
    public void deviceChange();
}
