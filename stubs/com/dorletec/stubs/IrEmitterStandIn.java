package com.dorletec.stubs;

import android.content.Context;
import android.hardware.IConsumerIrService;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's IR emitter, a device that Robolectric does not have: the consumer_ir
 * system service, which says that it has an emitter and keeps each frame it is sent as
 * "carrier,on,off,…" text in sent.
 */
public class IrEmitterStandIn extends IConsumerIrService.Stub {

    public final List<String> sent = new ArrayList<>();

    /**
     * Must run before the context's first getSystemService(CONSUMER_IR_SERVICE).
     */
    public static IrEmitterStandIn install() {
        IrEmitterStandIn emitter = new IrEmitterStandIn();
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, emitter);
        return emitter;
    }

    @Override
    public boolean hasIrEmitter() {
        return true;
    }

    @Override
    public void transmit(String packageName, int carrierFrequency, int[] pattern) {
        StringBuilder frame = new StringBuilder().append(carrierFrequency);
        for (int duration : pattern) {
            frame.append(',').append(duration);
        }
        sent.add(frame.toString());
    }

    @Override
    public int[] getCarrierFrequencies() {
        return new int[]{30000, 60000};
    }
}
