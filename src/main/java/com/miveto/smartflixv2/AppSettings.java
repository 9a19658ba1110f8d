/*
 * Static switches that the screens read at run time; they are public and not final, so code may
 * change them before the screens that read them start.
 */
package com.miveto.smartflixv2;

/**
 * The app's settings.
 */
public class AppSettings {

    /**
     * The site that the app shows when it starts.
     */
    public static String START_URL = "https://example.com/";

    public static boolean PULL_TO_REFRESH = true;

    /**
     * Lets the page's script open new windows.
     */
    public static boolean MULTI_WINDOWS = false;

    /**
     * The page's script hides and shows the toolbar (the menu and home actions).
     */
    public static boolean HIDE_TOOLBAR = true;
}
