package lk.belretra.vnrnd.dialogtv;

/**
 * Written by the build from pom.xml, as Android's build writes BuildConfig; SystemInfo reads it.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "${project.version}";
    public static final String BUILD_DATE = "${build.date}";
    public static final String TARGET = "${build.target}";
}
