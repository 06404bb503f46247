// Stand-in for CyberLink's DeviceChangeListener: told when the ControlPoint finds or loses a device.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
