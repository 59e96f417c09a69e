package jb4;

import com.a.a.b_2;
import com.a.a.d;

/**
 * The JB4 stand-in on a USB cable: an FTDI port (the driver stand-in) with the device behind it.
 */
public class Jb4Usb {

    public final d port;

    public Jb4Usb(final Jb4Device device) {
        port = new d((p, data) -> device.receive(data));
        device.setLink(port::send);
    }

    /** Plugs the cable in, so the driver lists the port. */
    public void plugIn() {
        b_2.attach(port);
    }

    public void unplug() {
        b_2.detachAll();
    }
}
