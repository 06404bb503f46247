/*
 * Drives a renderer's AVTransport service with UPnP control actions. play sends SetAVTransportURI
 * and then Play; stop sends Stop. Each returns whether the renderer accepted. The class keeps no
 * state, so the target device is passed in every call.
 */
package com.obvizo.obvizo.cyberlink;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * Casts a stream to a renderer through its AVTransport service. The calls block (network): run them
 * off the main thread.
 */
public class DlnaCastController {

    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    /** Sets the renderer's transport URI to the stream and plays it; false when the renderer refuses. */
    public boolean play(Device device, String url) {
        // With no device, or a device without AVTransport, it returns false before any network
        // call.
        Service service = device == null ? null : device.getService(AV_TRANSPORT);
        if (service == null || url == null)
            return false;
        Action setUri = service.getAction("SetAVTransportURI");
        // InstanceID 0 addresses the renderer's default transport instance.
        setUri.setArgumentValue("InstanceID", 0);
        setUri.setArgumentValue("CurrentURI", url);
        // No media metadata is sent with the URI.
        setUri.setArgumentValue("CurrentURIMetaData", "");
        // Play is sent only after the URI was accepted, so the renderer never plays whatever it
        // had loaded before.
        if (!setUri.postControlAction())
            return false;
        Action play = service.getAction("Play");
        play.setArgumentValue("InstanceID", 0);
        // Speed "1" is normal playback speed.
        play.setArgumentValue("Speed", "1");
        return play.postControlAction();
    }

    public boolean stop(Device device) {
        Service service = device == null ? null : device.getService(AV_TRANSPORT);
        if (service == null)
            return false;
        Action stop = service.getAction("Stop");
        stop.setArgumentValue("InstanceID", 0);
        return stop.postControlAction();
    }
}
