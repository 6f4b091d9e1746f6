package com.eltelor.FurbyWorldAPPSTORE;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
