/*
 * Turns the PSN created and deleted broadcasts into Handler messages. A caller sets a Handler and
 * registers this receiver with the filter it builds. Once a Handler is set, each matching
 * broadcast is sent with what 6300 or 6301 and the cloud PC id as obj.
 */
package com.galdador.cloudbaselib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

public class PSNStatusReceiver extends BroadcastReceiver {
    private Handler mHandler = null;

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdador.ccd.action.ACTION_PSN_CREATED");
        intentFilter.addAction("com.galdador.ccd.action.ACTION_PSN_DELETED");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setHandler is called are dropped, not buffered.
        if (mHandler != null) {
            // A broadcast without the id extra gives -1L, which is still forwarded, boxed as a
            // Long in the message obj.
            long cloudPCId = intent.getLongExtra("com.galdador.ccd.extra.EXTRA_CLOUDPC_ID", -1L);
            Message msg = null;
            // 6300: PSN created, 6301: PSN deleted
            if (intent.getAction().equals("com.galdador.ccd.action.ACTION_PSN_CREATED")) {
                msg = mHandler.obtainMessage(6300, cloudPCId);
            } else if (intent.getAction().equals("com.galdador.ccd.action.ACTION_PSN_DELETED")) {
                msg = mHandler.obtainMessage(6301, cloudPCId);
            }
            if (msg != null) {
                mHandler.sendMessage(msg);
            }
        }
    }
}
