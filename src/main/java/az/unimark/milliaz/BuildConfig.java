package az.unimark.milliaz;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
