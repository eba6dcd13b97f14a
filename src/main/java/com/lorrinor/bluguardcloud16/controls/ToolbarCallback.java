package com.lorrinor.bluguardcloud16.controls;

import com.lorrinor.bluguardcloud16.core.ProtocolCallback;

/**
 * What a screen under the ToolBar hears: every protocol call the toolbar passes on, plus
 * onPreReconnect.
 */
public interface ToolbarCallback extends ProtocolCallback {
    void onPreReconnect();
}
