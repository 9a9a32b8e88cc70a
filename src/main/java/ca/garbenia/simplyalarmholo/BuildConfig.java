package ca.garbenia.simplyalarmholo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
