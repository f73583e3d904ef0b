/*
 * Caches strings in files, each named by the MD5 of its key. read and isExpired judge freshness by
 * the file's modification time against a time-to-live in minutes. The directory is created on
 * first keyed access, and deleteExpired and clear do nothing until then.
 */
package app.ui;

import android.content.Context;

import com.evlenex.android.app.NCSCustomObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class ImageCache {
    File cacheDir;

    private File ensureCacheDir(Context context) {
        if (cacheDir == null) {
            // The name is appended straight to the path text, so for a files directory path P the
            // cache directory is PdC, a sibling rather than a child.
            cacheDir = new File(context.getFilesDir() + "dC");
            cacheDir.mkdir();
        }
        return cacheDir;

    }

    // Deletes entries older than 21 days
    public void deleteExpired() {
        if (cacheDir != null && cacheDir.isDirectory()) {
            String[] children = cacheDir.list();
            long now = System.currentTimeMillis();
            for (int i = 0; i < children.length; i++) {
                File file = new File(cacheDir, children[i]);
                // 1814400 seconds is 21 × 86400; an entry must be strictly older than that to be
                // deleted.
                if (file.isFile() && Math.round((now - file.lastModified()) / 1000) > 1814400) {
                    file.delete();
                }
            }

        }
    }

    public void clear() {
        if (cacheDir != null && cacheDir.isDirectory()) {
            String[] children = cacheDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(cacheDir, children[i]).delete();
            }
        }
    }

    public String read(String key, Integer ttl, Context context) {
        String hash = NCSCustomObjects.md5(key);
        File file = new File(ensureCacheDir(context), hash);
        if (!file.exists()) {
            return "";
        } else if (ttl.intValue() == 0 || file.lastModified() > System.currentTimeMillis() - ((long) (ttl.intValue() * 60000))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                char[] buff = new char[10240];
                StringBuffer sb = new StringBuffer();
                while (true) {
                    int rd = in.read(buff, 0, buff.length);
                    if (rd == -1) {
                        return sb.toString();
                    }
                    sb.append(buff, 0, rd);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    public boolean isExpired(String key, Integer ttl, Context context) {
        String hash = NCSCustomObjects.md5(key);
        File file = new File(ensureCacheDir(context), hash);
        // Unlike read, a ttl of 0 or less counts as expired.
        return !file.exists() || ttl.intValue() <= 0 || file.lastModified() <= System.currentTimeMillis() - ((long) (ttl.intValue() * 60000));
    }

    public boolean write(String key, String value, Context context) {
        String hash = NCSCustomObjects.md5(key);
        File file = new File(ensureCacheDir(context), hash);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encodes with the platform default charset, which matches the default that read
            // decodes with.
            out.write(value.getBytes());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write removes the partial file, so a later read sees no entry.
            file.delete();
            return false;
        }
    }
}
