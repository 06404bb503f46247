// Stand-in for CyberLink's DeviceList: the devices a ControlPoint knows.
package org.cybergarage.upnp;

import java.util.Vector;

public class DeviceList extends Vector<Device> {

    public Device getDevice(int n) {
        return get(n);
    }
}
