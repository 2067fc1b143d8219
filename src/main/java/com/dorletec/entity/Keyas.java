/*
 * Wraps the data text of one keyas row, as returned by DaoUtil.queryKey.
 */
package com.dorletec.entity;

/**
 * 学习到的按键：data 为 "载波频率(Hz),通,断,…"（微秒）
 */
public class Keyas {

    private String data;

    public Keyas(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
