package net.zalderen.escholot;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
