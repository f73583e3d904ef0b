/*
 * Parses a preferences protobuf map from a stream through one shared, stateless serializer
 * instance. Malformed protobuf input surfaces as a DataStore CorruptionException. Every throwable
 * raised while parsing is rethrown unchanged, without a checked-exception declaration.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.preferences.PreferencesProto;
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;

public abstract class PreferencesSerializer {
    public static final DefaultSerializer INSTANCE = new DefaultSerializer(null);

    public static final class DefaultSerializer {
        private DefaultSerializer() {
        }

        public /* synthetic */ DefaultSerializer(DefaultConstructorMarker marker) {
            this();
        }

        public final PreferencesProto.PreferenceMap readFrom(InputStream input) {
            try {
                Intrinsics.checkNotNullParameter(input, "input");
                try {
                    PreferencesProto.PreferenceMap map = PreferencesProto.PreferenceMap.parseFrom(input);
                    Intrinsics.checkNotNullExpressionValue(map, "{\n                Prefer…From(input)\n            }");
                    return map;
                } catch (InvalidProtocolBufferException e) {
                    // Only protobuf parse errors are converted; other I/O errors pass through the
                    // outer catch as they are.
                    throw new CorruptionException("Unable to parse preferences proto.", e);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows checked exceptions without declaring them
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast erases to Throwable, so the original exception object is thrown
            // and the declared RuntimeException return is never reached.
            throw (T) thrown;
        }
    }
}
