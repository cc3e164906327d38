package com.galdador.remotefiles.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Delays offline reports: state 1 reaches the handler only after timeThreshold unless state 2 or 3
 * arrives first. States 2 and 3 are sent at once. Messages use what Def.MESSAGE_DEVICVE_STATE_CHANGE
 * with a DeviceConnInfo as obj.
 */
public class DeviceConnStateMonitor {

    private static final String TAG = "DeviceConnStateMonitor";

    public class DeviceConnInfo {
        public long driveId;
        public int state = 4;
        public long timeStamp;
    }

    ArrayList<DeviceConnInfo> connInfoList = new ArrayList<DeviceConnInfo>();

    private final Object mLock = new Object();

    Handler mHandler = null;

    /**
     * 6 seconds.
     */
    long timeThreshold = 6 * 1000;

    TaskMonitor mMonitor = null;

    public DeviceConnStateMonitor(Handler handler) {
        mHandler = handler;
    }

    public void updateDeviceConnState(long driveId, int state) {

        Log.i(TAG, "updateDeviceConnState, driveId = " + driveId + ", state = " + state);

        int oriState = Utils.getDeviceConnectionState(driveId);
        // No update is recorded or sent while the stored state of the drive is 4.
        if(oriState == 4) {
            return;
        }

        synchronized (mLock) {
            if(state == 1) {

                boolean isExisting = false;
                //check if exists in list or not
                for(DeviceConnInfo info : connInfoList) {
                    if(info.driveId == driveId) {
                        // A repeated offline report restarts the timer for that drive.
                        info.timeStamp = System.currentTimeMillis();
                        isExisting = true;
                        break;
                    }
                }
                if(!isExisting) {
                    DeviceConnInfo info = new DeviceConnInfo();
                    info.driveId = driveId;
                    info.state = state;
                    info.timeStamp = System.currentTimeMillis();

                    connInfoList.add(info);
                    Log.i(TAG, "state offline, add to queue");
                }

                // At most one live monitor thread; a new one starts only after the previous one
                // has ended.
                if(mMonitor == null || !mMonitor.isAlive()) {
                    mMonitor = new TaskMonitor();
                    mMonitor.start();
                    Log.i(TAG, "start monitoring");
                }

            } else if(state == 2 || state == 3) {

                //Remove from connInfoList if status return from OFFLINE to ONLINE
                //remove all of records belongs to this driveId
                ArrayList<DeviceConnInfo> tmpList = new ArrayList<DeviceConnInfo>();
                for(DeviceConnInfo info : connInfoList) {
                    if(info.driveId != driveId) {
                        tmpList.add(info);
                    }
                }
                // Drops every pending offline record for this drive, so no delayed offline is sent
                // for it. States other than 1, 2 and 3 are ignored.
                connInfoList = tmpList;

                if(mHandler != null) {
                    DeviceConnInfo info = new DeviceConnInfo();
                    info.driveId = driveId;
                    info.state = state;

                    Message message = mHandler.obtainMessage(Def.MESSAGE_DEVICVE_STATE_CHANGE, info);
                    mHandler.sendMessage(message);
                }
            }
        }
    }

    class TaskMonitor extends Thread {

        @Override
        public void run() {
            super.run();
            boolean isEmpty;
            // The thread ends once the list is empty; the next offline report starts a new thread.
            do {
                try {
                    // With a 1 s check, an offline message arrives about 6 to 7 s after the last
                    // report.
                    Thread.sleep(1 * 1000);//Check per second
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps running.
                    e.printStackTrace();
                }
                long currentTime = System.currentTimeMillis();

                synchronized (mLock) {

                    ArrayList<DeviceConnInfo> tmpList = new ArrayList<DeviceConnInfo>();
                    for(DeviceConnInfo info : connInfoList) {
                        if(currentTime - info.timeStamp >= timeThreshold) {

                            //Reach time threshold, send this info to up-function, and remove from list
                            Log.i(TAG, "offline time > " + timeThreshold + "ms, driveId = " + info.driveId);
                            if(mHandler != null) {
                                // The list record itself is sent, so its state is 1.
                                Message message = mHandler.obtainMessage(Def.MESSAGE_DEVICVE_STATE_CHANGE, info);
                                mHandler.sendMessage(message);
                            }

                        } else {

                            //put not timeout item to tmpList
                            tmpList.add(info);
                        }
                    }

                    //replace to new list;
                    connInfoList = tmpList;
                    isEmpty = connInfoList.isEmpty();
                    if(isEmpty && mMonitor == this) {
                        mMonitor = null;
                    }
                }
            } while(!isEmpty);
            Log.i(TAG, "finish monitoring");
        }
    }
}
