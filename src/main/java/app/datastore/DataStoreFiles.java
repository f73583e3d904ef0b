/*
 * Resolves the DataStore file for a named preferences store by appending ".preferences_pb"; for
 * example, name "settings" gives "settings.preferences_pb".
 */
package app.datastore;

import android.content.Context;

import androidx.datastore.DataStoreFile;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public abstract class DataStoreFiles {
    public static final File getPreferencesFile(Context context, String name) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(name, "name");
        return DataStoreFile.dataStoreFile(context, name + ".preferences_pb");
    }
}
