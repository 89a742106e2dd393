package ru.eltetix.taxa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
