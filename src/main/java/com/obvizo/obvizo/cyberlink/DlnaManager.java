/*
 * Holds the user's chosen renderer in one app-wide instance, so every screen reads the same
 * selection; null means none is chosen.
 */
package com.obvizo.obvizo.cyberlink;

import org.cybergarage.upnp.Device;

/**
 * The renderer the user chose to cast to.
 */
public class DlnaManager {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final DlnaManager instance = new DlnaManager();

    Device selectedDevice;

    public static DlnaManager getInstance() {
        return instance;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(Device selectedDevice) {
        this.selectedDevice = selectedDevice;
    }
}
