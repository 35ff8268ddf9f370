package net.pririlor.hacklabbo.statusreader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
