package com.calvabex.presenter;

/**
 * A host whose full page the video strip can take over (full screen, picture-in-picture).
 */
public interface FullPageStateChangeListener {
}
