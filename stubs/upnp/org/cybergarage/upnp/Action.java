// Stand-in for CyberLink's Action: its arguments are set, then posting records it on the device.
package org.cybergarage.upnp;

import java.util.LinkedHashMap;
import java.util.Map;

public class Action {

    private final Device device;
    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<>();

    Action(Device device, String name) {
        this.device = device;
        this.name = name;
    }

    public void setArgumentValue(String name, String value) {
        arguments.put(name, value);
    }

    public void setArgumentValue(String name, int value) {
        arguments.put(name, String.valueOf(value));
    }

    public boolean postControlAction() {
        StringBuilder sb = new StringBuilder(name);
        for (Map.Entry<String, String> e : arguments.entrySet()) sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        device.received.add(sb.toString());
        // Always true here; the library's returns false when the control request fails.
        return true;
    }
}
