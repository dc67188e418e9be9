package com.dalnonia.nxz;

import com.dalvoro.base.component.BaseApp;

/** The application: sets up what the screens need, in the main process only. */
public class NxzApp extends BaseApp {
    /** True once initMainProcess has run in this process. */
    public static boolean mainProcessReady;

    @Override
    public void initMainProcess() {
        mainProcessReady = true;
    }
}
