package com.dorletec.module.electrical.util;

import android.content.Context;
import android.hardware.ConsumerIrManager;

/**
 * 红外发射：手机自带的 ConsumerIrManager
 */
public class InfraredUtil {

    private final ConsumerIrManager manager;

    public InfraredUtil(Context context) {
        manager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    public boolean isSupportInfrared() {
        return manager != null && manager.hasIrEmitter();
    }

    /**
     * data is a learned key: the carrier frequency in Hz, then the on/off pattern in microseconds,
     * separated by commas.
     */
    public void send(String data) {
        String[] parts = data.split(",");
        int[] pattern = new int[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            pattern[i - 1] = Integer.parseInt(parts[i].trim());
        }
        manager.transmit(Integer.parseInt(parts[0].trim()), pattern);
    }
}
