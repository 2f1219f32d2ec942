/*
 * Presents directory listings from ContentsManager as sections and pages, tagging each copied item
 * with this addon under "addon". loadListing and loadSection do identical work: fetch the
 * directory for the given key, copy its list, and record its nextPage. fetchSections delegates to
 * loadSection. resolveUrls expands "dynamic" items into their url lists, and resolveStream takes
 * an item's first url, handing YouTube links to YoutubeAddon and resolving virtual entries through
 * getRealUrl.
 */
package app.addons;

import android.net.Uri;

import app.channels.ContentsManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PagedAddon extends BaseAddon {

    public boolean direct = false;
    public final void setDirect(boolean b) { direct = b; }
    /**
     * One flag answers for every item, and the item argument is ignored.
     */
    public boolean isDirect(JSONObject item) { return direct; }


    @Override
    public JSONObject loadListing(String param) {
        JSONObject result = new JSONObject();
        ArrayList<JSONObject> list = JsonListHelper.putNewList(result, "list");
        JSONObject cain = ContentsManager.Companion.getInstance().getDirectory(param);
        try {
            try {
                cain.getBoolean("isDirectPlay");
            } catch (Exception e) { }
            // A missing list, or a null directory, ends in the outer catch with an empty list and
            // no nextPage.
            JSONArray array = cain.getJSONArray("list");
            for(int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    obj.put("addon", this);
                    list.add(obj);
                } catch (Exception e) { }
            }

            // nextPage is read after the items are copied, so a directory without it still returns
            // its items, just without a nextPage key.
            result.put("nextPage", cain.getString("nextPage"));
        } catch (Exception err) { }
        return result;
    }

    @Override
    public JSONObject loadSection(String param) {
        JSONObject result = new JSONObject();
        ArrayList<JSONObject> list = JsonListHelper.putNewList(result, "list");
        JSONObject cain = ContentsManager.Companion.getInstance().getDirectory(param);
        try {
            try {
                cain.getBoolean("isDirectPlay");
            } catch (Exception e) { }
            // Same steps as loadListing: elements that are not objects are skipped, and a missing
            // nextPage leaves the copied items in place.
            JSONArray array = cain.getJSONArray("list");
            for(int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    obj.put("addon", this);
                    list.add(obj);
                } catch (Exception e) { }
            }

            result.put("nextPage", cain.getString("nextPage"));
        } catch (Exception err) { }
        return result;
    }

    public JSONObject fetchSections(String url) {
        return loadSection(url);
    }

    /**
     * Collects the "urls" of a dynamic item, each tagged with this addon.
     * Returns an empty object when wildcard is false.
     */
    public JSONObject resolveUrls(JSONObject item, boolean wildcard) {
        try {
            JSONObject list = new JSONObject();
            // When wildcard is false, the result has no "urls" key at all.
            if (!wildcard) return list;

            ArrayList<JSONObject> urlsList = JsonListHelper.putNewList(list, "urls");
            String url = "";
            try {
                if (!item.isNull("type"))
                    url = item.getString("type");
            } catch (Exception err) { }

            // The type comparison ignores case, so "Dynamic" and "DYNAMIC" match. Any other type
            // returns an empty "urls" list.
            if (url.toLowerCase(Locale.ROOT).equals("dynamic".toLowerCase(Locale.ROOT))) {
                // A missing "url" throws outside the inner try. The outer catch rethrows it
                // unchanged through sneakyThrow, so callers see an undeclared JSONException.
                JSONObject results = ContentsManager.Companion.getInstance().getDirectory(item.getString("url"));
                try {
                    JSONArray resultUrls = results.getJSONArray("urls");
                    for (int i1 = 0; i1 < resultUrls.length(); i1++) {
                        try {
                            JSONObject obj = resultUrls.getJSONObject(i1);
                            obj.put("addon", this);
                            urlsList.add(obj);
                        } catch (Exception err) { }
                    }
                }catch (Exception err) { }
            }
            return list;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Resolves the first url of the item. YouTube links passed in a "url" query
     * parameter are handed to YoutubeAddon; virtual entries are resolved through
     * ContentsManager.
     */
    public JSONObject resolveStream(JSONObject item) {
        JSONObject obj = new JSONObject();
        try {
            String url = "";
            // Only the first entry of the item's url list is used, and any failure here returns
            // the empty object.
            JSONObject entry = ContentsManager.Companion.getInstance().getUrlList(item.getString("url")).getJSONObject(0);
            String page = entry.getString("url");
            try {
                url = Uri.parse(page).getQueryParameter("url");
                // If the page has no "url" query parameter, decoding null throws and the YouTube
                // check is skipped.
                url = URLDecoder.decode(url);

                Pattern videoRegex = Pattern.compile("(?://|\\.)(?:youtu\\.be\\/|youtube\\.com\\/(?:embed\\/|v\\/|watch\\?v=|watch\\?.+&v=))([\\w\\-]+)(\\S+)?$");
                Matcher m2 = videoRegex.matcher(url);
                if (m2.find()) {
                    String videoId = m2.group(1);
                    if (videoId.length() > 0) {
                        return YoutubeAddon.Companion.getStreamForVideo(videoId);
                    }
                }
            } catch (Exception e) { }
            boolean isVirtual = false;
            try {
                isVirtual = entry.getBoolean("isVirtual");
            } catch (Exception e) { }
            // Entries that are neither YouTube links nor virtual return the empty object. A
            // virtual entry's real url comes from the first element of "urls" when that key is
            // present, otherwise from "url", and the empty object is returned when both are
            // missing.
            if (isVirtual) {
                JSONObject urls = ContentsManager.Companion.getInstance().getRealUrl(entry);
                JSONArray urls_arr;
                if (urls.has("urls")) {
                    urls_arr = urls.getJSONArray("urls");
                    urls = urls_arr.getJSONObject(0);
                }
                else if(!urls.has("url"))
                    return obj;
                obj.put("url", urls.getString("url"));
            }
        } catch (Exception err) { }
        return obj;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
