package com.calvabex.model;

/**
 * State of the home video: whether the user left the app with the home button, so that the
 * video does not start again by itself on return.
 */
public class LiveTVSection {

    private static final LiveTVSection instance = new LiveTVSection();

    private boolean homeButtonPressed;

    public static LiveTVSection getInstance() {
        return instance;
    }

    public boolean isHomeButtonPressed() {
        return homeButtonPressed;
    }

    public void setHomeButtonPressed(boolean homeButtonPressed) {
        this.homeButtonPressed = homeButtonPressed;
    }
}
