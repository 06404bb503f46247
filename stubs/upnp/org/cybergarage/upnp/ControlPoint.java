// Stand-in for the CyberLink for Java UPnP ControlPoint (casting to TV renderers on the network). There is
// no network search: the renderers "found" are those named, comma-separated, in the system property
// "upnp.renderers" when search() runs; each is a MediaRenderer whose actions are recorded on its Device.
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ControlPoint {

    public static final String RENDERERS = "upnp.renderers";

    /**
     * Found devices are never removed here, so listeners never get deviceRemoved; the library
     * drops devices that announce leaving or expire and tells its listeners.
     */
    private final DeviceList devices = new DeviceList();
    private final List<DeviceChangeListener> listeners = new ArrayList<>();
    private boolean running;

    public boolean start() {
        running = true;
        search();
        return true;
    }

    public boolean stop() {
        running = false;
        return true;
    }

    public void search() {
        if (!running) return;
        String names = System.getProperty(RENDERERS, "");
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty() || find(name) != null) continue;
            Device device = new Device(name, Device.MEDIA_RENDERER);
            devices.add(device);
            for (DeviceChangeListener l : new ArrayList<>(listeners)) l.deviceAdded(device);
        }
    }

    private Device find(String name) {
        for (Device d : devices) if (d.getFriendlyName().equals(name)) return d;
        return null;
    }

    public DeviceList getDeviceList() {
        return devices;
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        listeners.remove(listener);
    }
}
