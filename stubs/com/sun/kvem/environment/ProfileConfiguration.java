// Stand-in for the toolkit's emulator configuration: holds what an emulator launch reads
// (the preferences, the device, heap and storage sizes, the OTA server addresses, the jam mode).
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

    public Properties getProperties() {
        return properties;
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

    public String getHeapSize() {
        return heapSize;
    }

    public void setStorageSize(String size) {
        storageSize = size;
    }

    public String getStorageSize() {
        return storageSize;
    }

    public void setInternalHttpServer(String url) {
        internalHttpServer = url;
    }

    public String getInternalHttpServer() {
        return internalHttpServer;
    }

    public void setInternalHttpsServer(String url) {
        internalHttpsServer = url;
    }

    public String getInternalHttpsServer() {
        return internalHttpsServer;
    }

    public void setJamMode(String url) {
        jamMode = url;
    }

    public String getJamMode() {
        return jamMode;
    }
}
