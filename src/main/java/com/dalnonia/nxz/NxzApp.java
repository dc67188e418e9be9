package com.dalnonia.nxz;

import com.baidu.mobads.action.BaiduAction;
import com.dalvoro.base.component.BaseApp;

import unnamed.ApiClient;
import unnamed.PrivacyManager;

/** The application: sets up what the screens need, in the main process only. */
public class NxzApp extends BaseApp {

    /**
     * Sets up the API base address, the attribution stand-in and the stored session.
     */
    @Override
    public void initMainProcess() {
        ApiClient.init(this);
        BaiduAction.init(this);
        PrivacyManager.getInstance().init(this);
    }
}
