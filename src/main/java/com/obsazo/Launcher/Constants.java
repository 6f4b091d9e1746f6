package com.obsazo.Launcher;

public class Constants {
    /**
     * The main expansion file, not the patch file, holds the assets folder.
     */
    public static final boolean USE_MAIN_EXP_FOR_ASSETS_FOLDER = true;
}
