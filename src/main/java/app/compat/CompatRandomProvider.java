package app.compat;

import java.lang.reflect.Field;

import kotlin.random.Random;

import platform.PlatformDefaults;
import randoms.ThreadLocalBackedRandom;

public class CompatRandomProvider extends PlatformDefaults {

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
            // A SDK_INT that is unreadable, zero or negative is stored as null, meaning unknown.
            sdkInt = (sdkVer != null && sdkVer > 0) ? sdkVer : null;
        }
    }

    private final boolean isSdkAtLeast(int minimumSdkVersion) {
        Integer v = SdkInfo.sdkInt;
        // An unknown SDK counts as new enough, so runtimes without Build.VERSION take the newer
        // branch.
        if (v == null) return true;
        return v.intValue() >= minimumSdkVersion;
    }

    @Override
    public Random defaultRandom() {
        // SDK 34 and above gets ThreadLocalBackedRandom. Older versions get the inherited default.
        if (isSdkAtLeast(34)) {
            return new ThreadLocalBackedRandom();
        }
        return super.defaultRandom();
    }
}
