package jp.co.pelnevio.paid.apps.manager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
