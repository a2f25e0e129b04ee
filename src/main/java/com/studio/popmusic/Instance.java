package com.studio.popmusic;

/**
 * This app's id on its backend.
 */
public class Instance {
    public static final int appId = 1;
}
