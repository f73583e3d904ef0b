/*
 * Supplies Kotlin's default platform Random, choosing a thread-local implementation when the
 * Android SDK level is at least 34. The SDK level is read reflectively once, in a nested holder
 * that initializes on first use. When the level cannot be read, as on a JVM without
 * android.os.Build, the check passes.
 */
package app.compat;

import java.lang.reflect.Field;

import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class CompatRandomProvider extends PlatformImplementations {

    private static final class SdkInfo {
        public static final SdkInfo INSTANCE = new SdkInfo();
        public static final Integer sdkInt;

        static {
            Integer sdkVer;
            try {
                Field field = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
                sdkVer = (Integer)field.get(null);
            } catch (Throwable unused) {
                sdkVer = null;
            }
            // Zero, negative or unreadable versions all become null.
            sdkInt = (sdkVer != null && sdkVer > 0) ? sdkVer : null;
        }
    }

    private final boolean isSdkAtLeast(int minimumSdkVersion) {
        Integer v = SdkInfo.sdkInt;
        // An unknown SDK level counts as new enough, so non-Android JVMs also get the thread-local
        // Random.
        if (v == null) return true;
        return v.intValue() >= minimumSdkVersion;
    }

    @Override
    public Random defaultPlatformRandom() {
        // SDK 34 and above gets PlatformThreadLocalRandom. Older versions get the inherited default.
        if (isSdkAtLeast(34)) {
            return new PlatformThreadLocalRandom();
        }
        return super.defaultPlatformRandom();
    }
}
