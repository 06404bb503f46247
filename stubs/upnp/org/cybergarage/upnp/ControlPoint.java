// Stand-in for the CyberLink for Java UPnP ControlPoint (casting to TV renderers on the network).
package org.cybergarage.upnp;

public class ControlPoint {
}
