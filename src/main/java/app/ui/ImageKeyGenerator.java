package app.ui;

import com.evlenex.android.app.NCSCustomObjects;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.net.URL;

public class ImageKeyGenerator implements FileNameGenerator {
    // Key from the URL's path and fragment, ignoring the host
    public String generate(String imageUri) {
        try {
            URL url = new URL(imageUri);
            // With no fragment, getRef is null. So "/a.jpg" hashes "/a.jpg#null".
            return NCSCustomObjects.md5(url.getPath() + "#" + url.getRef());
        } catch (Exception e) {
            // An address that is no URL is keyed by its whole text.
            return NCSCustomObjects.md5(imageUri);
        }
    }
}
