/*
 * Holds the app-wide state that screens share: three image loaders whose disk caches are sized
 * from free storage, a server configuration decoded from a substituted-character XML string, a
 * favorites list kept in SharedPreferences, screen metrics and scale, and primary/backup server
 * switching. onCreate only stores the instance and sets up the security provider and notification
 * channel. The heavier setup runs in initialize on the first getInstance call, and later calls
 * depend on it: decodeConfig needs charLookup, parseServerConfig needs uiScale and serverConfig,
 * and the favorites methods need the list and the loaders. Adding a favorite copies its cached
 * thumbnail and HD files into the favorites cache, removing one deletes them, and each change
 * rewrites the stored list.
 */
package com.evlenex.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import loader.ImageLoaderHolder;
import app.ui.NcsImageDownloader;
import app.ui.ImageCache;
import app.ui.ImageKeyGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NCSApp extends Application {
    /**
     * Set in onCreate and handed out by getInstance, which also runs initialize on its first call.
     */
    private static NCSApp instance;

    /**
     * The two arrays are parallel: entry i of menuTitleIds belongs with entry i of menuIconIds, so
     * both must keep the same order and length (four entries now).
     */
    public static final int menuTitleIds[] = {R.string.latest, R.string.browse, R.string.fav, R.string.search};
    public static final int menuIconIds[] = {R.drawable.mm_latest, R.drawable.mm_browse, R.drawable.mm_fav, R.drawable.mm_search};

    /**
     * All three are built by initImageLoaders. The thumbnail loader uses one thread and an LRU
     * cache in files/thumbs, the full loader uses two threads and files/pics, and the favorites
     * loader uses an unbounded cache in files/fav.
     */
    public ImageLoaderHolder thumbImageLoader;
    public ImageLoaderHolder fullImageLoader;
    public ImageLoaderHolder favImageLoader;

    /**
     * Becomes true only after every step of initialize has finished, so if a step throws, the next
     * getInstance call runs initialization again.
     */
    private static boolean initialized = false;
    private static boolean sandboxMode = false;
    /**
     * These are the only two values toggleCurrentHost switches between; getCurrentHost starts on
     * primaryHost.
     */
    private static String primaryHost = "ios.autogallery.example";
    private static String backupHost = "ios2.autogallery.example";
    // substitution key for decodeConfig, 93 entries; fill in before use
    private static final byte[] charMapKey = new byte[93];
    /**
     * Holds 256 entries indexed by character code and is filled by initCharTable during
     * initialize; decodeConfig reads it, so it must be built before any config is decoded.
     */
    private char[] charLookup;
    /**
     * Static default that initialize replaces with the package's versionName when that value is
     * non-empty. It also feeds the user agent and the appVer check.
     */
    private static String versionName = "G.0.1";
    /**
     * -1 means not yet measured, 0 means normal and 1 means low memory; isLowMemoryDevice computes
     * it once and caches it.
     */
    private int memoryClass = -1;

    /**
     * configureScale sets this to 1 or 2; parseServerConfig multiplies the default 160x120
     * thumbnail size by it.
     */
    public float uiScale = 1.0F;
    public float screenDensity = 1.0F;
    /**
     * These stay 0 until measureScreen runs, and getSizeMatchCode returns 0 while screenShortSide
     * is 0.
     */
    public int screenLongSide = 0;
    public int screenShortSide = 0;

    /**
     * Filled by a msg element inside conf during parseServerConfig. Nothing here resets them, so a
     * later parse without msg, or with a d value other than "1", keeps the earlier values.
     */
    public boolean hasMessage = false;
    public boolean messageDisabled = false;
    public int messageCode = 0;
    public String messageText = "";
    public ImageCache textCache;

    private String userAgent;
    /**
     * Raw list of NCSCustomObjects.NCSFavObject; position i matches the F<i> keys that
     * saveFavorites writes.
     */
    private ArrayList favorites;

    public ServerConfig serverConfig;
    /**
     * Each of the four current values is filled on first use by its getter (getCurrentHost,
     * getCoreServer, getThumbServer, getHdServer). The toggle methods compare against the current
     * value, so the getter has to have run first.
     */
    private String currentHost;
    private String currentCoreServer;
    private String currentThumbServer;
    private String currentHdServer;
    /**
     * createNotificationChannel registers the channel under this id, and notifications must be
     * posted with the same id.
     */
    public String channelId = "007";

    public static boolean isSandboxMode() {
        return sandboxMode;
    }

    // Builds the substitution table used by decodeConfig
    private void initCharTable() {
        // Starts as the identity map, so every byte that charMapKey does not name decodes to
        // itself.
        char[] t = new char[256];
        for (int c = 0; c < 256; c++) {
            t[c] = (char)c;
        }
        // Key entries 0 and 1 select the encoded bytes that decode to CR and LF. Key bytes index t
        // directly, so each must lie in 0..127, and if the key repeats a byte, the later
        // assignment wins.
        t[charMapKey[0]] = 0xD;
        t[charMapKey[1]] = 0xA;
        // The index c - 0x1E maps character 0x20 to key entry 2 and character 0x7A to key entry
        // 92, so the two line-break entries plus these 91 use all 93 key bytes.
        for (char c = 0x20; c <= 0x7A; c++) {
            t[charMapKey[c - 0x1E]] = c;
        }
        charLookup = t;
    }

    private boolean isLargeScreen() {
        // Masks out the size bits of screenLayout and treats XLARGE or anything above it as large;
        // configureScale uses this.
        return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Applies only when the name ends with "Version". It then swaps region suffixes for
     * star-wrapped labels, for example "Model_US_Version" becomes "Model_*US*" and
     * "Model_ZA-Version" becomes "Model_*South Africa*".
     */
    private String normalizeVersionName(String name) {
        if (name.endsWith("Version")) {
            name = name
                    .replace("US_Version", "*US*")
                    .replace("UK_Version", "*UK*")
                    .replace("EU_Version", "*EU*")
                    .replace("JP_Version", "*JP*")
                    .replace("CN_Version", "*CN*")
                    .replace("AU_Version", "*AU*")
                    .replace("ZA_Version", "*South Africa*")
                    .replace("US-Version", "*US*")
                    .replace("UK-Version", "*UK*")
                    .replace("EU-Version", "*EU*")
                    .replace("JP-Version", "*JP*")
                    .replace("CN-Version", "*CN*")
                    .replace("AU-Version", "*AU*")
                    .replace("ZA-Version", "*South Africa*")
                    .replace("European-Version", "*EU*")
                    .replace("European_Version", "*EU*")
                    .replace("Japanese-Version", "*JP*")
                    .replace("Japanese_Version", "*JP*");
        }

        return name;
    }

    public static void setSandboxMode(boolean f) {
        sandboxMode = f;
    }

    /**
     * The order matters: the favorites list must exist before loadFavorites fills it, serverConfig
     * and uiScale must be set before any config parse, and initImageLoaders passes this to each
     * downloader. Any failure to read package info leaves v empty, so the static default version
     * is kept.
     */
    private void initialize() {
        String v = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            v = pInfo.versionName;
        } catch (Exception ignored) {
        }
        if (v.length() > 0) {
            versionName = v;
        }
        // Built as "<abbreviation>/<version>" from the version resolved just above.
        userAgent = getString(R.string.abbreviation) + "/" + versionName;
        favorites = new ArrayList();
        loadFavorites();
        serverConfig = new ServerConfig();
        textCache = new ImageCache();
        configureScale();
        initImageLoaders(getApplicationContext());
        initCharTable();
        checkVersionChange();
        initialized = true;
    }

    /**
     * Called from onCreate; below API 26 it registers nothing.
     */
    private void createNotificationChannel() {
        // NotificationChannel exists only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notifications must use the same channel ID to appear in
            // this channel.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Sums file sizes recursively and returns whole megabytes, truncated. A subdirectory's total
     * comes back already truncated and is scaled back to bytes, so its sub-megabyte remainder is
     * lost: a 1.5 MB file next to a subdirectory holding 1.5 MB gives 1.5 + 1 = 2.5 MB, which
     * returns 2. A missing directory gives 0.
     */
    private static int directorySizeMb(File dir) {
        long size = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += directorySizeMb(files[i]) * 1024L * 1024;
                } else {
                    size += files[i].length();
                }
            }

            return (int)(size / (1024 * 1024));
        }

        return 0;
    }

    public static NCSApp getInstance() {
        // initialize is deferred to this first call and is not run from onCreate.
        if (!initialized) {
            instance.initialize();
        }
        return instance;
    }

    /**
     * Falls back to the configured thumbnail server whenever the current value is null or empty.
     * Before a config is parsed this returns "", and because the empty string is not kept as a
     * real value, the next call tries the fallback again.
     */
    public String getThumbServer() {
        if (currentThumbServer == null || currentThumbServer.equals("")) {
            currentThumbServer = serverConfig.thumbServer;
        }
        return currentThumbServer;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Switches only when error names the server currently in use. If two requests both report
     * server A as failed, the first call moves to B, and the second finds that A no longer
     * matches, so the server is not switched back. Otherwise the method alternates between the
     * configured core and backup core servers.
     */
    public String toggleCoreServer(String error) {
        if (currentCoreServer.equals(error)) {
            if (currentCoreServer.equals(serverConfig.coreServer)) {
                currentCoreServer = serverConfig.backupCoreServer;
            } else {
                currentCoreServer = serverConfig.coreServer;
            }
        }
        return currentCoreServer;
    }

    public String getCoreServer() {
        if (currentCoreServer == null || currentCoreServer.equals("")) {
            currentCoreServer = serverConfig.coreServer;
        }
        return currentCoreServer;
    }

    /**
     * Sizes the thumbnail and full-image disk caches from deviceSpace. deviceSpace is the usable
     * MB on the thumbs directory's filesystem plus the MB the pics and thumbs caches already
     * occupy, so space the caches already hold counts as available.
     */
    public void initImageLoaders(Context context) {
        String thumbsLoc = getFilesDir() + "/thumbs";
        String picsLoc = getFilesDir() + "/pics";
        String favLoc = getFilesDir() + "/fav";
        int picsSize = directorySizeMb(new File(picsLoc));
        File thumbsDir = new File(thumbsLoc);
        int thumbSize = directorySizeMb(thumbsDir);
        int thumbCacheSize = 1;
        int deviceSpace = Math.round(thumbsDir.getUsableSpace() / (1024 * 1024)) + picsSize + thumbSize;

        // Thumbnail cache tiers in MB: over 1000 gives 100, over 200 gives 50, over 100 gives 25,
        // over 60 gives 15, and otherwise a quarter of deviceSpace. For example, 48 MB gives 12,
        // and 3 MB gives 0, which the next check raises to 1.
        if (deviceSpace <= 1000) {
            if (deviceSpace > 200) {
                thumbCacheSize = 50;
            } else if (deviceSpace > 100) {
                thumbCacheSize = 25;
            } else if (deviceSpace > 60) {
                thumbCacheSize = 15;
            } else {
                thumbCacheSize = Math.round(deviceSpace / 4);
            }
        } else {
            thumbCacheSize = 100;
        }

        if (thumbCacheSize == 0) {
            thumbCacheSize = 1;
        }

        ImageLoaderConfiguration config = null;

        // If the LRU cache constructor throws IOException, for example because the directory
        // cannot be used, the catch builds the same loader without an explicit disk cache and sets
        // only the file name generator.
        try {
            config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(1)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(new LruDiskCache(thumbsDir, new ImageKeyGenerator(), thumbCacheSize * 1048576))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .imageDownloader(new NcsImageDownloader(context, 0, this))
                    .build();

        } catch (IOException e) {
            config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(1)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(null)
                    .diskCacheFileNameGenerator(new ImageKeyGenerator())
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .imageDownloader(new NcsImageDownloader(context, 0, this))
                    .build();
        }

        thumbImageLoader = new ImageLoaderHolder();
        thumbImageLoader.init(config);
        // The full-image cache uses the same tier as thumbnails except above 1000 MB: 500 MB gives
        // 50 MB for both, while 2000 MB gives 100 MB for thumbnails and 200 MB for full images.
        int picsCacheSize = thumbCacheSize;

        if (deviceSpace > 1000) {
            picsCacheSize = 200;
        }

        try {
            // Uses two download threads and downloader mode 1, where the thumbnail loader used one
            // thread and mode 0.
            config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(2)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(new LruDiskCache(new File(picsLoc), new ImageKeyGenerator(), picsCacheSize * 1048576))
                    .diskCacheFileCount(1)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .imageDownloader(new NcsImageDownloader(context, 1, this))
                    .build();

        } catch (IOException e) {
            config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(2)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(null)
                    .diskCacheFileNameGenerator(new ImageKeyGenerator())
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .imageDownloader(new NcsImageDownloader(context, 1, this))
                    .build();
        }

        fullImageLoader = new ImageLoaderHolder();
        fullImageLoader.init(config);
        // The favorites cache has no size limit and no IOException fallback; addFavorite copies
        // files into it and removeFavorite deletes them.
        config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(1)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(new File(favLoc), null, new ImageKeyGenerator()))
                .diskCacheFileCount(1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .imageDownloader(new NcsImageDownloader(context, 1, this))
                .build();

        favImageLoader = new ImageLoaderHolder();
        favImageLoader.init(config);
    }

    /**
     * Starts from getMetrics and then asks getRealSize through reflection for the full display
     * size. If the reflective call fails, the getMetrics values stay. The sides are sorted by
     * length so orientation does not matter: 1080x1920 and 1920x1080 both give long 1920 and short
     * 1080.
     */
    public void measureScreen(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int realWidth = dm.widthPixels;
        int realHeight = dm.heightPixels;

        try {
            Point point = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
            realWidth = point.x;
            realHeight = point.y;
        }
        catch (Exception ignored) {
        }

        if (realWidth > realHeight) {
            screenLongSide = realWidth;
            screenShortSide = realHeight;
        }
        else {
            screenShortSide = realWidth;
            screenLongSide = realHeight;
        }
    }

    /**
     * Linear search using NCSFavObject.equals; returns the first match or -1. addFavorite relies
     * on -1 to reject duplicates.
     */
    public int indexOfFavorite(NCSCustomObjects.NCSFavObject fav) {
        for (int i = 0; i < favorites.size(); i++) {
            if (((NCSCustomObjects.NCSFavObject)favorites.get(i)).equals(fav)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isPortrait() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * maxMemory is in bytes, and dividing by 1024 gives KB, so the limit is 20480 KB (20 MB). A 16
     * MB heap gives 16384 and counts as low; a 64 MB heap gives 65536 and does not. The result is
     * cached in memoryClass.
     */
    public boolean isLowMemoryDevice() {
        if (memoryClass == -1) {
            long maxMemInBytes = Runtime.getRuntime().maxMemory();
            int maxMemClass = Math.round(maxMemInBytes / 1024);
            memoryClass = 0;
            if (maxMemClass < 20 * 1024) {
                //Less than 20Mb
                memoryClass = 1;
            }
        }

        return (memoryClass == 1);
    }

    protected String buildHdCacheKey(NCSCustomObjects.NCSFavObject data) {
        // The index is formatted as lowercase hex with at least two digits: 10 gives "0a", 255
        // gives "ff", 256 gives "100". The "#" + count suffix follows the file name.
        String imgName = data.make + "-" + data.model + "_" + data.year + "_" + serverConfig.hdId + "_" + String.format("%02x", data.index) + ".jpg";
        String imgUrl = NCSCustomObjects.secureUrlPrefix + getHdServer() + "/" + buildCodedName(imgName) + "/" + imgName;
        imgUrl = imgUrl + "#" + Integer.toString(data.count);
        return imgUrl;
    }

    protected String buildThumbCacheKey(NCSCustomObjects.NCSFavObject data) {
        // Same shape as the HD key, but uses thumbId and the current thumbnail server, so the
        // thumbnail and HD keys of one favorite never collide.
        String imgName = data.make + "-" + data.model + "_" + data.year + "_" + serverConfig.thumbId + "_" + String.format("%02x", data.index) + ".jpg";
        String imgUrl = NCSCustomObjects.secureUrlPrefix + getThumbServer() + "/" + buildCodedName(imgName) + "/" + imgName;
        imgUrl = imgUrl + "#" + Integer.toString(data.count);
        return imgUrl;
    }

    /**
     * Decodes the substituted characters, then walks the XML. Only elements between <conf> and
     * </conf> are read, and only srv, backup, thumb, hd and msg are recognized. Attributes that
     * are absent leave earlier values in place, and the result says whether all twelve
     * ServerConfig fields are now filled.
     */
    public boolean parseServerConfig(String data) throws IOException, XmlPullParserException {
        boolean insideConf = false;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp;
        factory.setNamespaceAware(true);
        xpp = factory.newPullParser();
        // Namespace processing is switched off on the parser itself, so getName returns tag names
        // as they are written.
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        data = decodeConfig(data);
        xpp.setInput(new StringReader(data));
        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();

                if (tag.equals("conf")) {
                    // Seeing conf turns the flag on, and the matching end tag turns it off, so
                    // elements after </conf> are ignored.
                    insideConf = true;
                } else if (insideConf) {
                    int count = xpp.getAttributeCount();

                    if (count > 0) {
                        if (tag.equals("srv")) {
                            for (int i = 0; i < count; i++) {
                                if (xpp.getAttributeName(i).equals("core")) {
                                    serverConfig.coreServer = xpp.getAttributeValue(i);
                                } else if (xpp.getAttributeName(i).equals("thumbs")) {
                                    serverConfig.thumbServer = xpp.getAttributeValue(i);
                                } else if (xpp.getAttributeName(i).equals("hd")) {
                                    serverConfig.hdServer = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (tag.equals("backup")) {
                            for (int i = 0; i < count; i++) {
                                if (xpp.getAttributeName(i).equals("core")) {
                                    serverConfig.backupCoreServer = xpp.getAttributeValue(i);
                                } else if (xpp.getAttributeName(i).equals("thumbs")) {
                                    serverConfig.backupThumbServer = xpp.getAttributeValue(i);
                                } else if (xpp.getAttributeName(i).equals("hd")) {
                                    serverConfig.backupHdServer = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (tag.equals("thumb")) {
                            for (int i = 0; i < count; i++) {
                                if (xpp.getAttributeName(i).equals("width")) {
                                    try {
                                        // A non-numeric width becomes 0, which makes isComplete
                                        // return false.
                                        serverConfig.thumbWidth = Integer.valueOf(xpp.getAttributeValue(i));
                                    } catch (NumberFormatException e) {
                                        serverConfig.thumbWidth = 0;
                                    }
                                    // Only the default 160 width, and 120 height below, are
                                    // scaled: with uiScale 2 they become 320x240, while a width of
                                    // 200 stays 200.
                                    if (serverConfig.thumbWidth == 160) {
                                        serverConfig.thumbWidth = Math.round(serverConfig.thumbWidth * uiScale);
                                    }
                                } else if (xpp.getAttributeName(i).equals("height")) {
                                    try {
                                        serverConfig.thumbHeight = Integer.valueOf(xpp.getAttributeValue(i));
                                    } catch (NumberFormatException e) {
                                        serverConfig.thumbHeight = 0;
                                    }
                                    if (serverConfig.thumbHeight == 120) {
                                        serverConfig.thumbHeight = Math.round(serverConfig.thumbHeight * uiScale);
                                    }
                                } else if (xpp.getAttributeName(i).equals("id")) {
                                    serverConfig.thumbId = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (tag.equals("hd")) {
                            for (int i = 0; i < count; i++) {
                                if (xpp.getAttributeName(i).equals("width")) {
                                    try {
                                        serverConfig.hdWidth = Integer.valueOf(xpp.getAttributeValue(i));
                                    } catch (NumberFormatException e) {
                                        serverConfig.hdWidth = 0;
                                    }
                                } else if (xpp.getAttributeName(i).equals("height")) {
                                    try {
                                        serverConfig.hdHeight = Integer.valueOf(xpp.getAttributeValue(i));
                                    } catch (NumberFormatException e) {
                                        serverConfig.hdHeight = 0;
                                    }
                                } else if (xpp.getAttributeName(i).equals("id")) {
                                    serverConfig.hdId = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (tag.equals("msg")) {
                            for (int i = 0; i < count; i++) {
                                if (xpp.getAttributeName(i).equals("text")) {
                                    hasMessage = true;
                                    messageText = xpp.getAttributeValue(i);
                                } else if (xpp.getAttributeName(i).equals("d")) {
                                    String messageDisabledStr = xpp.getAttributeValue(i);
                                    // Only "1" sets the flag, and no value clears it once set.
                                    if (messageDisabledStr.equals("1")) {
                                        messageDisabled = true;
                                    }
                                } else if (xpp.getAttributeName(i).equals("u")) {
                                    // Unlike the size attributes, u is parsed without a catch, so
                                    // a non-numeric value ends the parse with a
                                    // NumberFormatException.
                                    messageCode = Integer.valueOf(xpp.getAttributeValue(i));
                                }
                            }
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tag = xpp.getName();

                if (insideConf && tag.equals("conf")) {
                    insideConf = false;
                }
            }

            eventType = xpp.next();
        }

        return serverConfig.isComplete();
    }

    public void loadFavorites() {
        // Reads "Fs" as the count, then F<i>a to F<i>f as make, model, year, index, count and
        // hasDescription. Entries that fail isValid are dropped, so later entries move up, and the
        // next saveFavorites writes them back under the compacted indices.
        SharedPreferences prefs = getSharedPreferences("ncsFav", Context.MODE_PRIVATE);
        if (prefs != null) {
            int length = prefs.getInt("Fs", 0);
            favorites.clear();

            for (int i = 0; i < length; i++) {
                NCSCustomObjects.NCSFavObject data = new NCSCustomObjects.NCSFavObject(prefs.getString("F" + i + "a", ""),
                        prefs.getString("F" + i + "b", ""),
                        prefs.getInt("F" + i + "c", 0),
                        prefs.getInt("F" + i + "d", 0),
                        prefs.getInt("F" + i + "e", 0),
                        prefs.getBoolean("F" + i + "f", false));

                if (data.isValid()) {
                    favorites.add(data);
                }
            }
        }
    }

    /**
     * Any stored appVer that differs from the current version, including the empty value on first
     * run, resets useCnt to 0 and didR to false and records the new version.
     */
    public void checkVersionChange() {
        SharedPreferences prefs = getSharedPreferences("ncsRev", Context.MODE_PRIVATE);

        if (prefs != null) {
            String app = prefs.getString("appVer", "");

            if (app == null) {
                app = "";
            }

            if (!app.equals(getVersionName())) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("useCnt", 0);
                editor.putBoolean("didR", false);
                editor.putString("appVer", getVersionName());
                editor.apply();
            }
        }
    }

    /**
     * Deletes both cached copies from the favorites cache using keys built from the current
     * servers, then removes the entry and rewrites the list. An idx outside the list throws from
     * favorites.get before anything changes, and the method returns true whatever saveFavorites
     * returns.
     */
    public boolean removeFavorite(int idx) {
        favImageLoader.getDiskCache().remove(buildThumbCacheKey((NCSCustomObjects.NCSFavObject) favorites.get(idx)));
        favImageLoader.getDiskCache().remove(buildHdCacheKey((NCSCustomObjects.NCSFavObject) favorites.get(idx)));
        favorites.remove(idx);
        saveFavorites();
        return true;
    }

    /**
     * Clearing the whole ncsFav file first removes keys for indices past the new size: going from
     * three favorites to two leaves no F2 keys behind. commit writes synchronously and returns
     * whether the write succeeded.
     */
    public boolean saveFavorites() {
        SharedPreferences prefs = getSharedPreferences("ncsFav", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putInt("Fs", favorites.size());

            for (int i = 0; i < favorites.size(); i++) {
                editor.putString("F" + i + "a", ((NCSCustomObjects.NCSFavObject) favorites.get(i)).make);
                editor.putString("F" + i + "b", ((NCSCustomObjects.NCSFavObject) favorites.get(i)).model);
                editor.putInt("F" + i + "c", ((NCSCustomObjects.NCSFavObject) favorites.get(i)).year);
                editor.putInt("F" + i + "d", ((NCSCustomObjects.NCSFavObject) favorites.get(i)).index);
                editor.putInt("F" + i + "e", ((NCSCustomObjects.NCSFavObject) favorites.get(i)).count);
                editor.putBoolean("F" + i + "f", ((NCSCustomObjects.NCSFavObject) favorites.get(i)).hasDescription);
            }

            return editor.commit();
        }

        return false;
    }

    /**
     * Rejects duplicates by equals and returns false for them. Otherwise it stores a new
     * NCSFavObject built from fav and copies any cached thumbnail and HD files from the LRU caches
     * into the unbounded favorites cache under the same keys. A missing file or a failed copy is
     * skipped, and the favorite is still added and saved.
     */
    public boolean addFavorite(NCSCustomObjects.NCSFavObject fav) {
        if (indexOfFavorite(fav) == -1) {
            favorites.add(new NCSCustomObjects.NCSFavObject(fav));
            File src = thumbImageLoader.getDiskCache().get(buildThumbCacheKey(fav));

            if (src != null && src.exists()) {
                FileInputStream srcStream;
                try {
                    srcStream = new FileInputStream(src);
                } catch (FileNotFoundException e) {
                    srcStream = null;
                }

                if (srcStream != null) {
                    try {
                        // The favorites cache gets the same key the thumbnail cache used, so
                        // removeFavorite can find the copy again as long as the thumbnail server
                        // has not changed.
                        favImageLoader.getDiskCache().save(buildThumbCacheKey(fav), srcStream, null);
                    } catch (IOException ignored) {
                    } finally {
                        try {
                            srcStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            src = fullImageLoader.getDiskCache().get(buildHdCacheKey(fav));

            if (src != null && src.exists()) {
                FileInputStream srcStream;
                try {
                    srcStream = new FileInputStream(src);
                } catch (FileNotFoundException e) {
                    srcStream = null;
                }

                if (srcStream != null) {
                    try {
                        favImageLoader.getDiskCache().save(buildHdCacheKey(fav), srcStream, null);
                    } catch (IOException ignored) {
                    } finally {
                        try {
                            srcStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            saveFavorites();
            return true;
        }
        return false;
    }

    /**
     * Keeps a counter "i" and a start time "s" in seconds. Below 200 the method returns true and,
     * when counting, adds one and records the start on the first count. At 200 or more it returns
     * false unless the clock reads earlier than the start, which resets the counter to 150, or
     * more than 3600 s have passed, which resets it to 1. For example, i=200, s=5000 and now=8700
     * reset it, while now=6000 returns false.
     */
    public boolean countUsage(boolean counting) {
        SharedPreferences prefs = getSharedPreferences("ncsSi", Context.MODE_PRIVATE);

        if (prefs != null) {
            long session = prefs.getLong("s", 0L);
            int idle = prefs.getInt("i", 1);
            SharedPreferences.Editor editor = prefs.edit();

            if (idle >= 200) {
                // nanoTime has an arbitrary origin, so a value taken after a restart can be
                // smaller than the stored start; the branch below handles that case.
                long now = Math.round(System.nanoTime() / 1000000000);

                if (now < session) {
                    editor.putInt("i", 150);
                    editor.putLong("s", now);
                    editor.commit();
                    return true;
                }

                if ((now - session) > 3600) {
                    editor.putInt("i", 1);
                    editor.putLong("s", now);
                    editor.commit();
                    return true;
                }
            } else {
                // With counting false, the editor is never committed, so nothing is written.
                if (counting) {
                    editor.putInt("i", idle + 1);

                    if (session == 0L) {
                        editor.putLong("s", Math.round(System.nanoTime() / 1000000000));
                    }

                    editor.commit();
                }

                return true;
            }
        }

        return false;
    }

    public void cancelNotifications() {
        // Cancels every notification this app has posted, on every channel.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Maps each character from 1 to 255 through charLookup; 0 and anything above 255 pass through
     * unchanged, and the length stays the same. initCharTable must have run first.
     */
    public String decodeConfig(String data) {
        char[] result = data.toCharArray();
        int  l = result.length;

        for (int i = 0; i < l; i++) {
            char c = data.charAt(i);

            if ((c > 0) && (c < 256)) {
                result[i] = charLookup[c];
            }
        }

        return String.valueOf(result);
    }

    /**
     * Works only once hdHeight is known and measureScreen has run, and only when the short side
     * equals the current display height. It returns 1 when the HD height is less than 12% below
     * the short side and density is under 3, and 2 when the HD height is above it by at most 10%
     * of the HD height. With a short side of 1080, an HD height of 1000 gives 80/1080 ≈ 0.074, so
     * 1; 1200 gives 120/1200 = 0.1, so 2; 1080 gives 0.
     */
    public int getSizeMatchCode() {
        int bestSize = 0;
        if (serverConfig.hdHeight > 0 && screenShortSide > 0 && screenShortSide == getScreenHeight()) {
            if (serverConfig.hdHeight < screenShortSide) {
                if ((screenDensity < 3) && ((double)(screenShortSide - serverConfig.hdHeight) / screenShortSide < 0.12)) {
                    bestSize = 1;
                }
            } else {
                if ((serverConfig.hdHeight > screenShortSide) && ((double)(serverConfig.hdHeight - screenShortSide) / serverConfig.hdHeight <= 0.1)) {
                    bestSize = 2;
                }
            }
        }

        return bestSize;
    }

    public void configureScale() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenDensity = dm.density;
        // uiScale is 2 for density 3 or more, or for an xlarge screen with density 2 or more;
        // otherwise it is 1. A normal-size screen at 2.625 density stays at 1.
        if (!(screenDensity >= 3.0F) && !(isLargeScreen() && (dm.density >= 2.0f))) {
            uiScale = 1.0F;
        } else {
            uiScale = 2.0F;
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getFavoriteCount() {
        return favorites.size();
    }

    public NCSCustomObjects.NCSFavObject getFavorite(int idx) {
        return (NCSCustomObjects.NCSFavObject)favorites.get(idx);
    }

    /**
     * Same rule as toggleCoreServer, but between the two fixed hosts: it switches only when error
     * equals the host now in use.
     */
    public String toggleCurrentHost(String error) {
        if (currentHost.equals(error)) {
            if (currentHost.equals(primaryHost)) {
                currentHost = backupHost;
            } else {
                currentHost = primaryHost;
            }
        }
        return currentHost;
    }

    public String getCurrentHost() {
        if (currentHost == null || currentHost.equals("")) {
            currentHost = primaryHost;
        }
        return currentHost;
    }

    public String buildModelUrl(String brand, String model, int year) {
        // Lowercasing with Locale.US keeps the path independent of the device language, such as a
        // locale with dotless i.
        String url = "https://www.autogallery.example/" + brand.toLowerCase(Locale.US) + "/" + String.valueOf(year) + "-" + model.toLowerCase(Locale.US) + "/?ref=and";
        return url;
    }

    @Override
    public void onCreate() {
        // instance is set before anything else so getInstance works for code started after
        // onCreate. If the Play Services security provider cannot be installed, the error is
        // printed and startup continues.
        super.onCreate();
        instance = this;
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        createNotificationChannel();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public String buildWallpaperUrl(String brand, String model, int year, int wallpaperId) {
        // wallpaperId uses the same lowercase two-digit hex as image names: 5 gives "05" and 26
        // gives "1a".
        String url = "https://www.autogallery.example/" + brand.toLowerCase(Locale.US) + "/" + String.valueOf(year) + "-" + model.toLowerCase(Locale.US) + "/1024x768/wallpaper_" + String.format("%02x", wallpaperId) + ".htm?ref=and";
        return url;
    }

    /**
     * Same switch rule as the other toggles, alternating between the configured HD and backup HD
     * servers.
     */
    public String toggleHdServer(String error) {
        if (currentHdServer.equals(error)) {
            if (currentHdServer.equals(serverConfig.hdServer)) {
                currentHdServer = serverConfig.backupHdServer;
            } else {
                currentHdServer = serverConfig.hdServer;
            }
        }
        return currentHdServer;
    }

    public String getHdServer() {
        if (currentHdServer == null || currentHdServer.equals("")) {
            currentHdServer = serverConfig.hdServer;
        }
        return currentHdServer;
    }

    public String buildCodedName(String baseName) {
        // Hashes the abbreviation, "Code", imageQuality and the file name; buildSiteUrl repeats
        // this formula, so the two must change together.
        return NCSCustomObjects.md5(getString(R.string.abbreviation) + "Code" + NCSCustomObjects.imageQuality + baseName);
    }

    /**
     * After normalizing the model, four brand, model-prefix and year-range cases return the model
     * and year without the brand; every other title is brand, model and year in parentheses.
     */
    public String buildCarTitle(String brand, String model, int year) {
        model = normalizeVersionName(model);

        if (brand.equals("Dodge") && model.startsWith("SRT_Viper") && (year == 2013 || year == 2014)) {
            return NCSCustomObjects.underscoresToSpaces(model) + " (" + String.valueOf(year) + ")";
        }

        if (brand.equals("Dodge") && model.startsWith("Ram") && year >= 2010) {
            return NCSCustomObjects.underscoresToSpaces(model) + " (" + String.valueOf(year) + ")";
        }

        if (brand.equals("Renault") && model.startsWith("Alpine") && year >= 2015) {
            return NCSCustomObjects.underscoresToSpaces(model) + " (" + String.valueOf(year) + ")";
        }

        if (brand.equals("Citroen") && model.startsWith("DS") && year >= 2016) {
            return NCSCustomObjects.underscoresToSpaces(model) + " (" + String.valueOf(year) + ")";
        }

        return NCSCustomObjects.underscoresToSpaces(brand) + " " + NCSCustomObjects.underscoresToSpaces(model)+ " (" + String.valueOf(year) + ")";
    }

    public String formatModelName(String name) {
        return NCSCustomObjects.underscoresToSpaces(normalizeVersionName(name));
    }

    /**
     * Generates 1 + nextInt(0xFFFFFE), which ranges over 1..0xFFFFFE, so %06X gives six upper-case
     * hex digits from "000001" to "FFFFFE", never the "000000" marker. An id is regenerated when
     * the stored one is missing, the wrong length or the marker.
     */
    public String getStoredDeviceId() {
        SharedPreferences prefs = getSharedPreferences("ncsDevID", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("dID", "000000");

        if (deviceId == null || deviceId.length() != 6 || deviceId.equals("000000")) {
            //Create deviceId
            Random rand = new Random();
            deviceId = String.format("%06X", 1 + rand.nextInt(0xFFFFFE));

            if (deviceId.length() != 6) {
                deviceId = "123456";
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.putString("dID", deviceId);
                editor.apply();
            }
        }

        // Calls getInstance, which runs initialize if it has not run yet. The stored id is
        // returned only when the package name matches; any other package gets a fixed value.
        if (getInstance().getPackageName().equals("com.evlenex.android.app")) {
            return deviceId;
        } else {
            return "666666";
        }
    }

    public String buildSiteUrl(String baseName) {
        // Uses a plain http scheme and the site_url resource, with the same hash that
        // buildCodedName computes.
        String imgUrl = "http://" + getString(R.string.site_url) + "/" + NCSCustomObjects.md5(getString(R.string.abbreviation) + "Code" + NCSCustomObjects.imageQuality + baseName);
        return imgUrl;
    }

    public int getScreenHeight(){
        // Reads the metrics exposed through resources for the current orientation, not the
        // getRealSize values that measureScreen prefers; getSizeMatchCode compares the two.
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.heightPixels;
    }

    public int getScreenWidth() {
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Same switch rule, alternating between the configured thumbnail and backup thumbnail servers.
     */
    public String toggleThumbServer(String error) {
        if (currentThumbServer.equals(error)) {
            if (currentThumbServer.equals(serverConfig.thumbServer)) {
                currentThumbServer = serverConfig.backupThumbServer;
            } else {
                currentThumbServer = serverConfig.thumbServer;
            }
        }
        return currentThumbServer;
    }

    /**
     * Inner class holding what parseServerConfig reads. Every field starts empty or 0, so
     * isComplete stays false until one parse, or several together, fill all of them.
     */
    class ServerConfig {
        public String coreServer = "";
        public String thumbServer = "";
        public String hdServer = "";
        public String backupCoreServer = "";
        public String backupThumbServer = "";
        public String backupHdServer = "";
        public Integer thumbHeight = 0;
        public Integer thumbWidth = 0;
        public String thumbId = "";
        public Integer hdHeight = 0;
        public Integer hdWidth = 0;
        public String hdId = "";

        public boolean isComplete() {
            // Checks all twelve fields: six server strings, two ids and four sizes. Only empty
            // strings and zero sizes fail, so negative sizes pass.
            if (coreServer.length() == 0) {
                return false;
            }
            if (thumbServer.length() == 0) {
                return false;
            }
            if (hdServer.length() == 0) {
                return false;
            }
            if (backupCoreServer.length() == 0) {
                return false;
            }
            if (backupThumbServer.length() == 0) {
                return false;
            }
            if (backupHdServer.length() == 0) {
                return false;
            }
            if (thumbHeight == 0) {
                return false;
            }
            if (thumbWidth == 0) {
                return false;
            }
            if (thumbId.length() == 0) {
                return false;
            }
            if (hdHeight == 0) {
                return false;
            }
            if (hdWidth == 0) {
                return false;
            }
            if (hdId.length() == 0) {
                return false;
            }
            return true;
        }
    }
}
