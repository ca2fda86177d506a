/*
 * Singleton that indexes animation entries by short id, read from /anis/anis.dat, and caches
 * loaded AnimData by entry file name. getAnim loads and caches data on demand, and bindAnim
 * attaches data and images to a sprite. unloadAnim, release and reset drop cache entries; only
 * unloadAnim also evicts the entry's images from ImageBank. Because the cache is keyed by name,
 * ids that share a file share one AnimData, whose animId is the id that loaded it first.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AnimManager {
    private static AnimManager instance;

    ShortSortedMap table;
    Hashtable cache;

    private AnimManager() {
        try {
            loadIndex("/anis/anis.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cache is created whether or not the index loaded.
        cache = new Hashtable(500);
    }

    public static AnimManager getInstance() {
        if (instance == null) {
            instance = new AnimManager();
        }
        return instance;
    }

    private void loadIndex(String path) throws IOException {
        DataInputStream in = GfxUtil.openDataStream(path);
        short count = in.readShort();
        table = new ShortSortedMap(count);
        for (int i = 0; i < count; i++) {
            short id = in.readShort();
            AnimEntry entry = new AnimEntry();
            entry.index = id;
            table.put(id, entry);
            entry.read(in);
        }
        in.close();
    }

    public AnimData getAnim(short id) {
        AnimEntry entry = (AnimEntry) table.get(id);
        if (entry != null) {
            // A cache hit skips reading the file again.
            AnimData anim = (AnimData) cache.get(entry.name);
            if (anim == null) {
                try {
                    InputStream resource = GfxUtil.openResource("/anis/" + entry.name);
                    DataInputStream in = new DataInputStream(resource);
                    anim = new AnimData(in);
                    anim.animId = id;
                    try {
                        resource.close();
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cache.put(entry.name, anim);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return anim;
        }
        return null;
    }

    public void unloadAnim(int id) {
        AnimEntry entry = (AnimEntry) table.get((short) id);
        if (entry != null) {
            // Evicts the single image id and, for a multi-image entry, every listed id as well.
            ImageBank.getInstance().evict(entry.imageId);
            if (entry.imageIds != null) {
                ImageBank.getInstance().evictIds(entry.imageIds);
            }
            cache.remove(entry.name);
        }
    }

    /**
     * Removes the data from the cache only, leaving its images in ImageBank.
     */
    public void release(AnimData anim) {
        if (anim != null) {
            AnimEntry entry = (AnimEntry) table.get(anim.animId);
            if (entry != null) {
                cache.remove(entry.name);
            }
        }
    }

    /**
     * Assumes id is in the index; an unknown id makes entry null and throws.
     */
    public void bindAnim(short id, AnimatedSprite anim) {
        anim.frameTable = getAnim(id);
        AnimEntry entry = (AnimEntry) table.get(id);
        // prepare needs frameTable set first, because strip setup reads region y positions from
        // it.
        entry.prepare(anim);
        anim.owner = entry;
    }

    /**
     * Drops every cached AnimData, before the sprites release theirs one by one.
     */
    public static void reset() {
        getInstance().cache.clear();
    }

    public void releaseAnimData(AnimData anim) {
        if (anim != null) {
            unloadAnim(anim.animId);
        }
    }
}
