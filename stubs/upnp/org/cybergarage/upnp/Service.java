// Stand-in for CyberLink's Service: hands out the actions of a renderer's AVTransport.
package org.cybergarage.upnp;

public class Service {

    private final Device device;

    Service(Device device) {
        this.device = device;
    }

    public Action getAction(String name) {
        // Any name works here; the library returns null for an action the service does not
        // describe.
        return new Action(device, name);
    }
}
