// Stand-in for the toolkit's emulator configuration: holds what MainWindow sets for an emulator
// launch (the preferences, the device, heap and storage sizes, the OTA server addresses, the jam
// mode); the launch reads the device and the jam mode.
package com.sun.kvem.environment;

import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.Properties;

public class ProfileConfiguration {
    private Properties properties = new Properties();
    private String deviceName;
    private String heapSize;
    private String storageSize;
    private String internalHttpServer;
    private String internalHttpsServer;
    private String jamMode = "";

    public void setFromProperties(Properties p) {
        properties = p;
    }

    public String[] getDeviceList() {
        return ProfileEnvironment.getDevicePropertyManager().getDeviceList();
    }

    public void setDeviceName(String name) throws PropertyVetoException {
        if (!Arrays.asList(getDeviceList()).contains(name))
            throw new PropertyVetoException("No such device: " + name, null);
        deviceName = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setHeapSize(String size) {
        heapSize = size;
    }

    public void setStorageSize(String size) {
        storageSize = size;
    }

    public void setInternalHttpServer(String url) {
        internalHttpServer = url;
    }

    public void setInternalHttpsServer(String url) {
        internalHttpsServer = url;
    }

    public void setJamMode(String url) {
        jamMode = url;
    }

    public String getJamMode() {
        return jamMode;
    }
}
