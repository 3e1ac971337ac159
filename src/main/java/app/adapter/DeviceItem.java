package app.adapter;

/**
 * One paired Bluetooth device: its name and address (String.valueOf(device)).
 */
public class DeviceItem {

    private final String name, address;

    public DeviceItem(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
