package support;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/** Colour state lists inflated by app.compat.CompatResources, per resources and theme. */
public final class ResourceCache {
    public static final Object cacheLock = new Object();
    public static final WeakHashMap<CacheKey, SparseArray<CacheEntry>> colorStateCache = new WeakHashMap<>();
    public static final ThreadLocal<TypedValue> typedValue = new ThreadLocal<>();

    public static final class CacheKey {
        public final Resources resources;
        public final Resources.Theme theme;

        public CacheKey(Resources resources, Resources.Theme theme) {
            this.resources = resources;
            this.theme = theme;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CacheKey)) return false;
            CacheKey other = (CacheKey) o;
            return resources.equals(other.resources) && (theme == null ? other.theme == null : theme.equals(other.theme));
        }

        @Override
        public int hashCode() {
            return 31 * resources.hashCode() + (theme == null ? 0 : theme.hashCode());
        }
    }

    /** One inflated list with the configuration and theme hash it was inflated under. */
    public static final class CacheEntry {
        public final ColorStateList value;
        public final Configuration configuration;
        public final int themeHash;

        public CacheEntry(ColorStateList value, Configuration configuration, Resources.Theme theme) {
            this.value = value;
            this.configuration = configuration;
            this.themeHash = theme == null ? 0 : theme.hashCode();
        }
    }

    public static final class Api23 {
        public static ColorStateList getColorStateList(Resources resources, int id, Resources.Theme theme) {
            return resources.getColorStateList(id, theme);
        }
    }

    private ResourceCache() {
    }
}
