/*
 * Gives ImageLoader a public constructor, so more than one loader instance can exist.
 */
package loader;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Universal Image Loader's ImageLoader, constructible, so the app can keep one loader per cache.
 */
public class ImageLoaderHolder extends ImageLoader {
    public ImageLoaderHolder() {
    }
}
