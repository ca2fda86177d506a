/*
 * Resolves numeric image ids to resource files through an index read once from /images/images.dat,
 * and caches the decoded Images in a ShortSortedMap keyed by id. The single shared instance loads
 * the index in its constructor. getImage looks up the path with findPath, then either loads the
 * file (plain or encrypted, depending on GameMain.resourceMode) or rebuilds it with a separate
 * palette file, and stores the result. The evict methods and clear drop cache entries so that the
 * next getImage reloads them.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageBank {
    private static ImageBank instance;
    /**
     * Parallel arrays filled by loadIndex: entry i pairs ids[i] with paths[i] and palettePaths[i],
     * and findPath's binary search relies on ids being stored in ascending order.
     */
    private int[] ids;
    private String[] paths;
    private String[] palettePaths;
    ShortSortedMap cache = new ShortSortedMap(50);

    public static ImageBank getInstance() {
        if (instance == null) {
            instance = new ImageBank();
        }
        return instance;
    }

    /**
     * Swaps the last three characters of the name for "fs" under /images/, e.g. "hero.png" becomes
     * "/images/hero.fs".
     */
    private String toFsPath(String fileName) {
        return new StringBuffer().append("/images/").append(fileName.substring(0, fileName.length() - 3)).append("fs").toString();
    }

    // Binary search over the sorted ids, also checking both ends each round.
    private String findPath(String[] paths, int id) {
        // The found index is used in whichever parallel array is passed, so one search serves both
        // paths and palettePaths; null means the id is not in the index.
        int low = 0;
        int high = this.ids.length - 1;
        while (low <= high) {
            if (this.ids[low] == id) {
                return paths[low];
            }
            if (this.ids[high] == id) {
                return paths[high];
            }
            int mid = (low + high) >> 1;
            if (this.ids[mid] == id) {
                return paths[mid];
            }
            if (this.ids[mid] > id) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return null;
    }

    private Image buildImage(String imagePath, String palettePath) {
        // The palette path is already absolute (loadIndex prefixed it) and is read with plain
        // loadBytes, while the image bytes go through readBytes and its resource-mode choice.
        return GfxUtil.replacePaletteChunk(readBytes(imagePath), GfxUtil.loadBytes(palettePath));
    }

    private ImageBank() {
        loadIndex();
    }

    private Image loadImage(String fileName) throws IOException {
        String fsPath = toFsPath(fileName);
        // Mode 0 lets Image.createImage read the resource directly; any other mode decrypts the
        // bytes first.
        if (GameMain.resourceMode == 0) {
            return Image.createImage(fsPath);
        }
        // When the name holds no ".fs", everything after the first dot is replaced, e.g.
        // "/images/a.bfs" becomes "/images/a.fs".
        if (fsPath.indexOf(".fs") == -1) {
            fsPath = new StringBuffer().append(fsPath.substring(0, fsPath.indexOf('.'))).append(".fs").toString();
        }
        byte[] data = GfxUtil.loadEncrypted(fsPath);
        return Image.createImage(data, 0, data.length);
    }

    private void loadIndex() {
        try {
            // Index layout: a short count, then per entry a short id, a UTF image name and a UTF
            // palette name, where an empty string means no palette.
            DataInputStream ins = GfxUtil.openDataStream("/images/images.dat");
            short count = ins.readShort();
            this.ids = new int[count];
            this.paths = new String[count];
            this.palettePaths = new String[count];
            for (int i = 0; i < count; i++) {
                this.ids[i] = ins.readShort();
                this.paths[i] = ins.readUTF();
                String palettePath = ins.readUTF();
                // Empty palette names become null so that findPath returns null and getImage takes
                // the single-file path; real names get the /images/ prefix here because buildImage
                // passes them on unchanged.
                if (palettePath != null && palettePath.length() == 0) {
                    palettePath = null;
                }
                if (palettePath != null) {
                    palettePath = new StringBuffer().append("/images/").append(palettePath).toString();
                }
                this.palettePaths[i] = palettePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] readBytes(String fileName) {
        byte[] bytes = null;
        try {
            String fsPath = toFsPath(fileName);
            // Unlike loadImage, only mode 1 decrypts here; every other mode reads the bytes as
            // they are.
            if (GameMain.resourceMode == 1) {
                if (fsPath.indexOf(".fs") == -1) {
                    fsPath = new StringBuffer().append(fsPath.substring(0, fsPath.indexOf('.'))).append(".fs").toString();
                }
                bytes = GfxUtil.loadEncrypted(fsPath);
            } else {
                bytes = GfxUtil.loadBytes(fsPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public void evictImage(Image image) {
        int size = this.cache.size();
        int i = 0;
        // Compares by identity, so every cache entry holding this exact Image is removed, whatever
        // its id.
        while (i < size) {
            if (this.cache.valueAt(i) == image) {
                evict(this.cache.keyAt((short) i));
                // After a removal the size is re-read and i is stepped back, so index i is checked
                // again in case the removal changed which entry sits there.
                size = this.cache.size();
                i--;
            }
            i++;
        }
    }

    public void evict(short resId) {
        this.cache.remove(resId);
    }

    public void evictImages(Image[] images) {
        int i = 0;
        while (i < images.length) {
            evictImage(images[i]);
            i++;
        }
    }

    public void evictIds(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            this.cache.remove(ids[i]);
        }
    }

    public byte[] readRaw(int resId) {
        String path = findPath(this.paths, resId);
        // Unknown ids give null; known ones are always decrypted, whatever the resource mode.
        return path == null ? null : GfxUtil.loadEncrypted(toFsPath(path));
    }

    public Image getImage(short resId) {
        // Cache hits return at once; on a miss, nothing is cached unless loading succeeds.
        Image img = (Image) this.cache.get(resId);
        if (img == null) {
            String path = findPath(this.paths, resId);
            String palettePath = findPath(this.palettePaths, resId);
            // An id missing from the index returns null without touching the cache.
            if (path == null) {
                return null;
            }
            try {
                if (palettePath == null) {
                    img = loadImage(path);
                    // Only ids 150 and 157 are passed through GfxUtil.tint after loading.
                    if (resId == 150 || resId == 157) {
                        img = GfxUtil.tint(img, 16777215);
                    }
                } else {
                    img = buildImage(path, palettePath);
                }
                this.cache.put(resId, img);
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback loads the file without palette or tint and does not cache it, so
                // the next call for this id tries the full load again.
                try {
                    img = loadImage(path);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return img;
    }

    public void clear() {
        this.cache.clear();
    }
}
