// Stand-in for CyberLink's Device: a renderer found by the ControlPoint stand-in. The control actions
// posted to it are kept in `received` ("Action arg=value ..."), so that a cast can be seen to arrive.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Device {

    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    public final List<String> received = new ArrayList<>();
    private final String friendlyName;
    private final String deviceType;

    public Device(String friendlyName, String deviceType) {
        this.friendlyName = friendlyName;
        this.deviceType = deviceType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isDeviceType(String type) {
        return deviceType.equals(type);
    }

    public Service getService(String type) {
        // Only a renderer's AVTransport exists here, new each call; the library searches the
        // device's described services.
        return MEDIA_RENDERER.equals(deviceType) && AV_TRANSPORT.equals(type) ? new Service(this) : null;
    }
}
