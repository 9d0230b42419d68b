// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt: each message the plugin sends
// to a game object is logged under the tag "Unity", where a run (or ShadowLog) can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * Only logs, unlike Unity, which calls the named method on that game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
