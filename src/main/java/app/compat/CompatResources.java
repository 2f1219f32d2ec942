/*
 * Resolves color state lists from a resource ID and reuses parsed results from a process-wide
 * cache. The cache is keyed by Resources and Theme, and each entry is checked against the current
 * configuration and theme hash before reuse. On a miss the resource value is read: XML-backed
 * entries are inflated and stored, while plain colors or failed inflations go to the framework
 * call for the running API level. Drawables are delegated to AppCompat's resource manager.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.res.ColorStateListInflaterCompat;

import support.ResourceCache;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class CompatResources {

    public static ColorStateList loadColorStateList(Context context, int resID) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ResourceCache.CacheKey key = new ResourceCache.CacheKey(resources, theme);
        Object cacheLock = ResourceCache.cacheLock;
        ColorStateList list;
        ColorStateList cached;
        // Look for a cached entry that still matches the configuration and theme
        lookup: {
            synchronized (cacheLock) {
                SparseArray<ResourceCache.CacheEntry> entries = ResourceCache.colorStateCache.get(key);
                list = null;
                if (entries != null && entries.size() > 0) {
                    ResourceCache.CacheEntry entry = entries.get(resID);
                    if (entry != null) {
                        // An entry is reused only if its configuration still equals the current
                        // one and its theme hash matches, with zero standing for a null theme and
                        // Theme.hashCode() otherwise. An entry that fails this check is removed,
                        // so the resource is reinflated and cached again below.
                        if (entry.configuration.equals(resources.getConfiguration())
                                && (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())) {
                            cached = entry.value;
                            // Leaving the labeled block skips the cached = null below, and the
                            // lock is released as the synchronized block exits.
                            break lookup;
                        }
                        entries.remove(resID);
                    }
                }
                cached = null;
            }
        }
        if (cached == null) {
            ThreadLocal<TypedValue> values = ResourceCache.typedValue;
            // One TypedValue is kept per thread and reused across calls, so it needs no locking.
            TypedValue value = values.get();
            if (value == null) {
                value = new TypedValue();
                values.set(value);
            }
            // resolveRefs is true, so references are followed to the final value and a reference
            // to a color still reports a color type.
            resources.getValue(resID, value, true);
            int type = value.type;
            // Types 28 to 31 are plain color values, not XML files
            if ((type < 28 || type > 31 ? 0 : 1) == 0) {
                XmlResourceParser xml = resources.getXml(resID);
                try {
                    list = ColorStateListInflaterCompat.createFromXml(resources, xml, theme);
                } catch (Exception e) {
                    Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
                } finally {
                    xml.close();
                }
            }
            // list is non-null only after a successful XML inflation. The lock is taken again for
            // the insert, separately from the lookup, so inflation itself runs without holding it.
            if (list != null) {
                synchronized (ResourceCache.cacheLock) {
                    WeakHashMap<ResourceCache.CacheKey, SparseArray<ResourceCache.CacheEntry>> cache = ResourceCache.colorStateCache;
                    SparseArray<ResourceCache.CacheEntry> entries = cache.get(key);
                    if (entries == null) {
                        entries = new SparseArray<>();
                        cache.put(key, entries);
                    }
                    // The entry records the configuration and theme at insert time, which are the
                    // values the lookup above compares against.
                    entries.append(resID, new ResourceCache.CacheEntry(list, key.resources.getConfiguration(), theme));
                    cached = list;
                }
            } else if (Build.VERSION.SDK_INT >= 23) {
                cached = ResourceCache.Api23.getColorStateList(resources, resID, theme);
            } else {
                cached = resources.getColorStateList(resID);
            }
        }
        return cached;
    }

    public static Drawable loadDrawable(Context context, int resId) {
       // Delegates to AppCompat's process-wide ResourceManagerInternal instance, with the context
       // supplying resources and theme.
       return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
