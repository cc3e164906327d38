package com.galdador.aop.serviceclient;

import java.util.Map;

import localccd.LocalCcd;

/**
 * The daemon's usage-event service; obtained from CcdiClient.getDataAccessService().
 */
public class DataAccessService {
    private final LocalCcd mDaemon;

    DataAccessService(LocalCcd daemon) {
        mDaemon = daemon;
    }

    /** @param params extra values of the event, may be null */
    public void reportEvent(String category, String event, Map<String, String> params) {
        mDaemon.reportEvent(category, event, params);
    }
}
