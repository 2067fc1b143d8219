/*
 * Holds one row of the device table as read by DaoUtil.getDeviceList: its id and name, both set
 * only by the constructor.
 */
package com.dorletec.entity;

/**
 * 设备：device 表的一行
 */
public class Device {

    private Integer device_id;
    private String device_name;

    public Device(Integer device_id, String device_name) {
        this.device_id = device_id;
        this.device_name = device_name;
    }

    public Integer getDevice_id() {
        return device_id;
    }

    public String getDevice_name() {
        return device_name;
    }
}
