// Stand-in for the Bluetooth serial library that the app was built against (no registry serves
// it), written from the app's calls: the keys of DeviceList's result.
package app.akexorcist.bluetotohspp.library;

public class BluetoothState {
    /** the picked device's address */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    /** the picked device's name */
    public static final String EXTRA_DEVICE_NAME = "device_name";
}
