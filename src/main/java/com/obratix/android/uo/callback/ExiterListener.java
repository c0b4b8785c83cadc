/*
 * Receives how IGameSdk.exit ended, through one of two callbacks.
 */
package com.obratix.android.uo.callback;

public interface ExiterListener {
    /** The channel has no exit dialog of its own: the game asks the player itself. */
    void onNo3rdExiterProvide();

    void onExit();
}
