// Stand-in for PersistentCookieJar's SetCookieCache: an in-memory cookie set where a cookie of the
// same name, domain and path replaces the older one.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public class SetCookieCache {
    private final List<Cookie> cookies = new ArrayList<>();

    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie n : newCookies) {
            cookies.removeIf(c -> c.name().equals(n.name()) && c.domain().equals(n.domain())
                    && c.path().equals(n.path()) && c.secure() == n.secure() && c.hostOnly() == n.hostOnly());
            cookies.add(n);
        }
    }

    public synchronized void removeAll(Collection<Cookie> old) {
        cookies.removeAll(old);
    }

    public synchronized List<Cookie> all() {
        return new ArrayList<>(cookies);
    }
}
