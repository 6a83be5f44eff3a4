package com.calvabex.presenter;

/**
 * A host that the video strip can ask to close it.
 */
public interface CloseButtonClickListener {
}
