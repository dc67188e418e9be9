/*
 * Checks that the application Robolectric creates, NxzApp, counts itself as the main process, and
 * that the setup this triggers stored the application object where the second assertion reads it.
 */
package com.dalnonia.nxz;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationRunsInitMainProcessInTheMainProcess() {
        NxzApp app = (NxzApp) RuntimeEnvironment.getApplication();
        assertTrue(app.isMainProcess(app));
        // initMainProcess hands the attribution SDK stand-in the application context.
        assertSame(app, com.baidu.mobads.action.d.r().d());
    }
}
