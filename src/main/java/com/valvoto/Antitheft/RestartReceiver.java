/*
 * Maps each of two restart actions to a plain startService of its detector and ignores any other
 * action.
 */
package com.valvoto.Antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvoto.Antitheft.Services.ChargeService;
import com.valvoto.Antitheft.Services.HeadsetService;

/**
 * Starts ChargeService or HeadsetService again after it sent its restart broadcast, which it does
 * when it is stopped while its auto switch is on.
 */
public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the literal also handles an intent with a null action, which matches
        // neither branch.
        if ("ben.benbaz.com.RestartCharger".equals(intent.getAction())) {
            context.startService(new Intent(context, ChargeService.class));
        } else if ("ben.benbaz.com.RestartHeadset".equals(intent.getAction())) {
            context.startService(new Intent(context, HeadsetService.class));
        }
    }
}
