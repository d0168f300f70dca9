package com.beltenor.todoistdroidlite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
