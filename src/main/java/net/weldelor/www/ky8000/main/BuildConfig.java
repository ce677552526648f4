package net.weldelor.www.ky8000.main;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
