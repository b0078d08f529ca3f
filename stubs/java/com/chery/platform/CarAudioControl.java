// Stand-in for the vendor audio layer's CarAudioControl: keeps the last navigation mute it got.
package com.chery.platform;

import android.content.Context;

public final class CarAudioControl {
    private static final CarAudioControl INSTANCE = new CarAudioControl();
    public volatile Boolean naviMuted;

    public static CarAudioControl getInstance() { return INSTANCE; }
    public void init(Context context) {}
    public void setNaviMute(boolean mute) { naviMuted = mute; }
}
