package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Lazily created singleton holding the animation index and a cache of loaded AnimData keyed by
 * file name.
 */
public class AnimManager {
    private static AnimManager instance;

    ShortSortedMap table;
    Hashtable cache;

    private AnimManager() {
        try {
            // A failed index load is only printed, leaving table null so later lookups throw.
            loadIndex("/anis/anis.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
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
            short idx = in.readShort();
            AnimEntry info = new AnimEntry();
            info.index = idx;
            table.put(idx, info);
            info.read(in);
        }
        in.close();
    }

    public AnimData getAnim(short id) {
        AnimEntry info = (AnimEntry) table.get(id);
        if (info != null) {
            // Caching by name lets several ids that share one file share one AnimData; animId
            // records the first id that loaded it.
            AnimData anim = (AnimData) cache.get(info.name);
            if (anim == null) {
                try {
                    InputStream is = GfxUtil.openResource("/anis/" + info.name);
                    DataInputStream in = new DataInputStream(is);
                    anim = new AnimData(in);
                    anim.animId = id;
                    try {
                        is.close();
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cache.put(info.name, anim);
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
        AnimEntry info = (AnimEntry) table.get((short) id);
        if (info != null) {
            // Evicts the entry's images as well as its cached data; imageIds is null for
            // single-image entries.
            ImageBank.getInstance().evict(info.imageId);
            if (info.imageIds != null) {
                ImageBank.getInstance().evictIds(info.imageIds);
            }
            cache.remove(info.name);
        }
    }

    /**
     * Drops only the cached data; images stay loaded.
     */
    public void release(AnimData anim) {
        if (anim != null) {
            AnimEntry info = (AnimEntry) table.get(anim.animId);
            if (info != null) {
                cache.remove(info.name);
            }
        }
    }

    /**
     * Assumes id is in the index; an unknown id makes info null and throws.
     */
    public void bindAnim(short id, AnimatedSprite anim) {
        anim.frameTable = getAnim(id);
        AnimEntry info = (AnimEntry) table.get(id);
        info.prepare(anim);
        anim.owner = info;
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
