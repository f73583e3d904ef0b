package app.datastore;

import android.content.Context;

import runtime.NullChecks;
import storage.DataStoreLocation;

import java.io.File;

public abstract class DataStoreFiles {
    public static final File getPreferencesFile(Context context, String name) {
        NullChecks.checkParameter(context, "<this>");
        NullChecks.checkParameter(name, "name");
        // The suffix is appended to the name, so "settings" gives settings.preferences_pb.
        return DataStoreLocation.fileFor(context, name + ".preferences_pb");
    }
}
