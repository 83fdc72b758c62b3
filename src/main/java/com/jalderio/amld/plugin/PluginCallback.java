/*
 * Sends the download state to the SetDownloadState method of the Unity object PluginCallback.
 * UnitySendMessage carries only strings, so the int goes as its decimal text.
 */
package com.jalderio.amld.plugin;

import com.unity3d.player.UnityPlayer;

/**
 * Messages to the Unity game object that receives the plugin's callbacks.
 */
public class PluginCallback {
    public static final String GAME_OBJECT = "PluginCallback";

    /**
     * 0: paused, 1: downloading.
     */
    public static void Sendunity3dSetDownloadState(int state) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "SetDownloadState", String.valueOf(state));
    }
}
