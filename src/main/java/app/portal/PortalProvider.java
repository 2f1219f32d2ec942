/*
 * Turns replies from a native portal bridge into the app's JSON item shapes: paged VOD lists, TV
 * channels, paged EPG entries and TV genres. Each method builds a request object holding a
 * "function" name and the serverInfo, and sends it through SboxNative's JNI call (genres go
 * through NativeRequestKt.sendRequest instead). It then parses the reply and copies selected
 * fields into new objects. Channels and genres are cached per server as files under the app's
 * files directory: a cache file is read when the boolean argument is true, and rewritten from any
 * fresh reply that has no netErrCode. Most failures are swallowed, so callers get an empty object
 * or list rather than an exception.
 */
package app.portal;

import app.channels.ChannelCatalog;

import app.sbox.leanback.trezorx.SboxApplication;

import com.synedor.leanback.utils.SboxNative;

import handlers.NativeRequestKt;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

import storage.JsonUtils;

import files.FileUtils2;

/**
 * Holds no fields, so calls do not depend on each other except through the channel and genre cache
 * files on disk.
 */
public class PortalProvider {

    /**
     * Returns an empty string here, so every getFlavor().equals("OpenXc") branch in this class is
     * skipped unless a subclass returns that exact value; those branches copy raw cmd and series
     * data for VODs and build a localhost command for channels.
     */
    public String getFlavor() {
        return "";
    }

    // Requests a page of VOD items from the native portal and maps them to the app's item format.
    public JSONObject getVods(JSONObject serverInfo, String type, int pos, String category, String movieId, String seasonId) {
        // Stays empty on every failure path (empty native reply, no usable items, or any exception
        // caught at the end), so callers can tell success by the presence of "list".
        JSONObject result = new JSONObject();
        try {
            // Its helpers are used below as r.getString(obj, key, fallback) and r.getArray(obj,
            // key), and their results are tested for empty or null before use.
            JsonUtils.Companion r = JsonUtils.Companion;
            JSONObject json = new JSONObject();
            json.put("function", "portal.getVods");
            json.put("type", type);
            json.put("serverInfo", serverInfo);
            json.put("pos", pos);
            // Optional filters are sent only when non-null and non-empty, so the native side never
            // receives an empty category, movieId or seasonId key.
            if (category != null) {
                if (category.length() != 0) {
                    json.put("category", category);
                }
            }
            if (movieId != null) {
                if (movieId.length() != 0) {
                    json.put("movieId", movieId);
                }
            }
            if (seasonId != null) {
                if (seasonId.length() != 0) {
                    json.put("seasonId", seasonId);
                }
            }
            // The whole request travels as one serialized JSON string; an empty reply skips
            // parsing and returns the empty result.
            String bOutput = SboxNative.getInstance().sboxJniCall(json.toString());
            if (bOutput.length() != 0) {
                // The reply must hold a "js" object with a "data" array; if either is missing, the
                // outer catch turns the throw into an empty result.
                JSONObject js = new JSONObject(bOutput).getJSONObject("js");
                JSONArray data = js.getJSONArray("data");
                ArrayList<JSONObject> vods = new ArrayList<>();
                // urlbase is required: a missing key throws here and drops the whole page, not
                // just one item.
                String urlBase = serverInfo.getString("urlbase");
                int arraycount = data.length();
                // Each entry is handled inside its own try blocks, so a malformed entry is dropped
                // and the loop moves on to the next.
                for (int i = 0; i < arraycount; i++) {
                    try {
                        JSONObject oMovie = data.getJSONObject(i);
                        // get().toString() turns numeric and string ids alike into strings; an
                        // entry without "id" throws and is skipped.
                        String id = oMovie.get("id").toString();
                        try {
                            JSONObject vod = new JSONObject();
                            vod.put("type", type);
                            // Unlike the request, this echoes movieId and seasonId whenever they
                            // are non-null, even if empty, so each item points back to the parent
                            // it was listed under.
                            if (movieId != null) {
                                vod.put("movieId", movieId);
                            }
                            if (seasonId != null) {
                                vod.put("seasonId", seasonId);
                            }
                            vod.put("id", id);
                            String name = "";
                            try {
                                if (!oMovie.isNull("name")) {
                                    name = oMovie.getString("name");
                                }
                            } catch (Exception e) {
                            }
                            String name2 = StringsKt.trim((CharSequence) name).toString();
                            // Fall back to the original title when the name is empty or an unfilled placeholder.
                            if (name2.length() == 0 || name2.equals("video_name_format")) {
                                String name3 = "";
                                try {
                                    if (!oMovie.isNull("o_name")) {
                                        name3 = oMovie.getString("o_name");
                                    }
                                } catch (Exception e2) {
                                }
                                name2 = StringsKt.trim((CharSequence) name3).toString();
                            }
                            vod.put("name", name2);
                            // category_id is optional; when it is absent the item simply carries
                            // no groupId.
                            try {
                                vod.put("groupId", oMovie.get("category_id").toString());
                            } catch (Exception e3) {
                            }
                            String icon = "";
                            try {
                                if (!oMovie.isNull("screenshot_uri")) {
                                    icon = oMovie.getString("screenshot_uri");
                                }
                            } catch (Exception e4) {
                            }
                            // Relative screenshot paths get urlbase prepended after every
                            // "/stalker_portal" is removed, e.g. "/stalker_portal/screens/1.jpg"
                            // becomes urlbase + "/screens/1.jpg"; the "http" test is
                            // case-sensitive.
                            if (icon.length() != 0) {
                                if (!StringsKt.startsWith(icon, "http", false)) {
                                    icon = urlBase + StringsKt.replace(icon, "/stalker_portal", "", false);
                                }
                                vod.put("icon", icon);
                            }
                            try {
                                boolean isSeries;
                                // is_series counts only when its string form is exactly "1". The
                                // season number is then the text after the first colon in id, so
                                // "12:3" gives 3. If id has no colon or a non-numeric part,
                                // seasonNum is left out while isSeries stays true.
                                if (oMovie.has("is_series") && !oMovie.isNull("is_series") && oMovie.get("is_series").toString().equals("1")) {
                                    try {
                                        vod.put("seasonNum", Integer.parseInt((String) StringsKt.split(id, new String[]{":"}, false, 0).get(1)));
                                    } catch (Exception e5) {
                                    }
                                    isSeries = true;
                                } else {
                                    isSeries = false;
                                }
                                vod.put("isSeries", isSeries);
                                // svr_cmd is copied whenever present, whatever the flavor, while
                                // the plain cmd key is set only under OpenXc.
                                String svrCmd = r.getString(oMovie, "cmd", "");
                                if (svrCmd.length() != 0) {
                                    vod.put("svr_cmd", svrCmd);
                                }
                                if (getFlavor().equals("OpenXc")) {
                                    String cmd = r.getString(oMovie, "cmd", "");
                                    if (cmd.length() != 0) {
                                        vod.put("cmd", cmd);
                                    }
                                    JSONArray episodes = r.getArray(oMovie, "series");
                                    if (episodes != null) {
                                        if (episodes.length() > 0) {
                                            vod.put("episodes", episodes);
                                        }
                                    }
                                }
                                // Collects optional metadata and is attached only when at least
                                // one field was set, so items without metadata have no mediaInfo
                                // key.
                                JSONObject mediaInfo = new JSONObject();
                                String desc = r.getString(oMovie, "description", "");
                                if (desc.length() != 0) {
                                    mediaInfo.put("plot", StringsKt.trim((CharSequence) desc).toString());
                                }
                                String director = r.getString(oMovie, "director", "");
                                if (director.length() != 0) {
                                    mediaInfo.put("director", StringsKt.trim((CharSequence) director).toString());
                                }
                                String actors = r.getString(oMovie, "actors", "");
                                if (actors.length() != 0) {
                                    mediaInfo.put("actor", StringsKt.trim((CharSequence) actors).toString());
                                }
                                String year = r.getString(oMovie, "year", "");
                                if (year.length() != 0) {
                                    try {
                                        // Only the text before the first dash is parsed, so
                                        // "2019-05-01" gives 2019; an unparsable year is left out.
                                        mediaInfo.put("year", Integer.parseInt((String) StringsKt.split(year, new String[]{"-"}, false, 0).get(0)));
                                    } catch (Exception e6) {
                                    }
                                }
                                int seconds = 0;
                                try {
                                    // org.json's getInt also accepts numeric strings; a missing,
                                    // zero, negative or unreadable time leaves duration out.
                                    seconds = oMovie.getInt("time");
                                } catch (Exception e8) {
                                }
                                if (seconds > 0) {
                                    mediaInfo.put("duration", seconds);
                                }
                                String stAge = "";
                                try {
                                    if (!oMovie.isNull("age")) {
                                        stAge = oMovie.getString("age");
                                    }
                                } catch (Exception e9) {
                                }
                                if (stAge.length() != 0) {
                                    try {
                                        // Every non-digit is removed before parsing, so "16+"
                                        // gives 16; a value with no digits becomes an empty
                                        // string, parseInt throws, and age is omitted.
                                        mediaInfo.put("age", Integer.parseInt(new kotlin.text.Regex("[^0-9]").replace(stAge, "")));
                                    } catch (Exception e10) {
                                    }
                                }
                                String rating = "";
                                try {
                                    if (!oMovie.isNull("rating_imdb")) {
                                        rating = oMovie.getString("rating_imdb");
                                    }
                                } catch (Exception e11) {
                                }
                                // The kinopoisk rating is a fallback, used only when rating_imdb
                                // is absent, null or empty; the chosen rating is kept as a string.
                                if (rating.length() == 0) {
                                    try {
                                        if (!oMovie.isNull("rating_kinopoisk")) {
                                            rating = oMovie.getString("rating_kinopoisk");
                                        }
                                    } catch (Exception e12) {
                                    }
                                }
                                if (rating.length() != 0) {
                                    mediaInfo.put("rating", rating);
                                }
                                if (mediaInfo.length() > 0) {
                                    vod.put("mediaInfo", mediaInfo);
                                }
                                vods.add(vod);
                            } catch (Exception e13) {
                            }
                        } catch (Exception e14) {
                        }
                    } catch (Exception e15) {
                    }
                }
                // When no entry survived, the bare empty object is returned with no paging fields,
                // even if the server reported items.
                if (vods.size() == 0) {
                    return result;
                }
                int total_items = 0;
                try {
                    total_items = js.getInt("total_items");
                } catch (Exception e16) {
                }
                int max_page_items = 0;
                try {
                    max_page_items = js.getInt("max_page_items");
                } catch (Exception e17) {
                }
                // Page count is ceil(total / perPage), e.g. 45 items at 14 per page gives
                // ceil(3.21) = 4. If max_page_items is missing it stays 0: the double division
                // gives infinity and the cast yields Integer.MAX_VALUE, or NaN and 0 when
                // total_items is also 0.
                int pagecount = (int) Math.ceil((double) total_items / max_page_items);
                int total_items2 = 0;
                try {
                    total_items2 = js.getInt("total_items");
                } catch (Exception e18) {
                }
                result.put("total_items", total_items2);
                result.put("total_pages", pagecount);
                // curr_page echoes the requested pos rather than any value from the reply.
                result.put("curr_page", pos);
                result.put("list", vods);
            }
        } catch (Exception e19) {
        }
        return result;
    }

    /**
     * Returns channel items of type "itv", taken from the cache file or from a fresh native call.
     * The outer catch turns a missing urlbase, an empty reply or any parse failure into an empty
     * list.
     */
    public ArrayList<JSONObject> getTvChannels(JSONObject serverInfo, boolean b) throws JSONException {
        ArrayList<JSONObject> tvChannels = new ArrayList<>();
        try {
            if (serverInfo.has("urlbase")) {
                // Cache path is <filesDir>/Server/<fileName>/tvChannels.dat, one directory per
                // server; getTvGenres keeps tvGenre.dat in the same directory.
                String path = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
                String finLocation = path + "/Server/" + serverInfo.getString("fileName") + "/tvChannels.dat";
                File file = new File(finLocation);
                String content = "";
                // Use the cached channel list only when asked to and it exists.
                if (b && file.exists()) {
                    try {
                        String readFileToString = FileUtils2.readFileToString(file);
                        content = readFileToString;
                    } catch (Exception e) {
                    }
                }
                JSONObject json = new JSONObject();
                // Reached when b is false or the cache file is missing, unreadable or empty; the
                // native reply then becomes the content.
                if (content.length() == 0) {
                    json.put("function", "portal.getTvChannels");
                    json.put("serverInfo", serverInfo);
                    String bOutput = SboxNative.getInstance().sboxJniCall(json.toString());
                    if (bOutput.length() != 0) {
                        try {
                            // Only replies without netErrCode are cached, so an error reply is
                            // used for this call but never saved. A reply that is not valid JSON
                            // is not saved, and it later fails at the "js" parse, giving an empty
                            // list.
                            if (!new JSONObject(bOutput).has("netErrCode")) FileUtils2.writeStringToFile(file, bOutput);
                        } catch (Exception e2) {
                        }
                        content = bOutput;
                    } else {
                        return tvChannels;
                    }
                }
                // A reply without "js" or "data" throws here and ends in the empty list from the
                // outer catch.
                JSONObject js = new JSONObject(content).getJSONObject("js");
                JSONArray data = js.getJSONArray("data");
                String urlBase = serverInfo.getString("urlbase");
                int arraycount = data.length();
                for (int i = 0; i < arraycount; i++) {
                    try {
                        JSONObject tvItem = data.getJSONObject(i);
                        // id, name and tv_genre_id are required; an entry missing any of them, or
                        // with an empty id or name, is skipped.
                        String id = tvItem.get("id").toString();
                        CharSequence name = tvItem.getString("name");
                        String tvGenre = tvItem.get("tv_genre_id").toString();
                        if (id.length() != 0) {
                            if (name.length() != 0) {
                                try {
                                    JSONObject channel = new JSONObject();
                                    channel.put("type", "itv");
                                    channel.put("name", name);
                                    channel.put("id", id);
                                    channel.put("groupId", tvGenre);
                                    CharSequence cmd = "";
                                    // Under OpenXc the command is a localhost channel URL built
                                    // from the id followed by an underscore, e.g. id 42 ends in
                                    // "/ch/42_". Otherwise the server's cmd is used, and an entry
                                    // with an empty cmd is skipped through continue.
                                    if (getFlavor().equals("OpenXc")) {
                                        cmd = "http://localhost/ch/" + id + "_";
                                    } else {
                                        cmd = tvItem.getString("cmd");
                                        if (cmd.length() == 0) {
                                            continue;
                                        }
                                    }
                                    channel.put("cmd", cmd);
                                    String logo = "";
                                    try {
                                        if (!tvItem.isNull("logo")) {
                                            logo = tvItem.getString("logo");
                                        }
                                    } catch (Exception e3) {
                                    }
                                    // Bare logo names are resolved under urlbase +
                                    // "/misc/logos/320/", so "5.png" becomes
                                    // urlbase/misc/logos/320/5.png; values starting with "http"
                                    // are kept as they are.
                                    if (logo.length() != 0) {
                                        if (!StringsKt.startsWith(logo, "http", false)) {
                                            logo = urlBase + "/misc/logos/320/" + logo;
                                        }
                                        channel.put("icon", logo);
                                    }
                                    CharSequence xmltvId = "";
                                    try {
                                        if (!tvItem.isNull("xmltv_id")) {
                                            xmltvId = tvItem.getString("xmltv_id");
                                        }
                                    } catch (Exception e4) {
                                    }
                                    // epgId is set to the channel id, not to xmltv_id; xmltv_id
                                    // only decides whether the channel is marked as having EPG.
                                    if (xmltvId.length() != 0) {
                                        channel.put("epgId", id);
                                    }
                                    channel.put("hasEpg", xmltvId.length() != 0);
                                    // The archive and adult flags are added only when non-zero, so
                                    // a false value is absent rather than stored as false.
                                    int num = 0;
                                    try {
                                        num = tvItem.getInt("archive");
                                    } catch (Exception e5) {
                                    }
                                    if (num != 0) {
                                        channel.put("hasArchive", true);
                                    }
                                    int num2 = 0;
                                    try {
                                        num2 = tvItem.getInt("is_adult");
                                    } catch (Exception e6) {
                                    }
                                    if (num2 != 0) {
                                        channel.put("isAdult", true);
                                    }
                                    tvChannels.add(channel);
                                } catch (Exception e7) {
                                }
                            }
                        }
                    } catch (Exception e8) {
                    }
                }
            }
        } catch (Exception e9) {
        }
        return tvChannels;
    }

    /**
     * Fetches one page of guide entries for the channel object ch on the given date and returns
     * the same paging shape as getVods. The result stays empty when serverInfo has no urlbase, the
     * reply is empty or none of the entries parse.
     */
    public JSONObject getEpgs(JSONObject serverInfo, JSONObject ch, String date, int pos) {
        JSONObject result = new JSONObject();
        try {
            if (!serverInfo.has("urlbase")) {
                return result;
            }
            JSONObject json = new JSONObject();
            json.put("function", "portal.getEpgs");
            json.put("serverInfo", serverInfo);
            json.put("ch", ch);
            json.put("date", date);
            json.put("pos", pos);
            String bOutput = SboxNative.getInstance().sboxJniCall(json.toString());
            if (bOutput.length() != 0) {
                JSONObject js = new JSONObject(bOutput).getJSONObject("js");
                JSONArray data = js.getJSONArray("data");
                ArrayList<JSONObject> epgs = new ArrayList<>();
                int arraycount = data.length();
                for (int i = 0; i < arraycount; i++) {
                    try {
                        JSONObject oEpg = data.getJSONObject(i);
                        JSONObject epg = new JSONObject();
                        String programID = oEpg.get("id").toString();
                        epg.put("id", programID);
                        epg.put("channelId", oEpg.get("ch_id").toString());
                        epg.put("title", oEpg.get("name").toString());
                        // Start and stop times arrive in seconds and are scaled to milliseconds in
                        // long arithmetic, e.g. 1000 becomes 1000000. A missing or non-numeric
                        // value makes parseLong throw, and the entry is dropped.
                        epg.put("startUtcMs", 1000 * Long.parseLong(oEpg.get("start_timestamp").toString()));
                        epg.put("endUtcMs", 1000 * Long.parseLong(oEpg.get("stop_timestamp").toString()));
                        String desc = "";
                        try {
                            if (!oEpg.isNull("descr")) {
                                desc = oEpg.getString("descr");
                            }
                        } catch (Exception e) {
                        }
                        if (desc.length() != 0) {
                            epg.put("desc", desc);
                        }
                        // A non-zero mark_archive turns the entry into an archive item whose cmd
                        // is built from the programme id, e.g. id 77 gives "auto /media/77.mpg".
                        int mark = 0;
                        try {
                            mark = oEpg.getInt("mark_archive");
                        } catch (Exception e2) {
                        }
                        if (mark != 0) {
                            epg.put("type", "tv_archive");
                            epg.put("cmd", "auto /media/" + programID + ".mpg");
                        }
                        epgs.add(epg);
                    } catch (Exception e3) {
                    }
                }
                // An empty list returns the bare result with no paging fields, as in getVods.
                if (epgs.size() == 0) {
                    return result;
                }
                int total_items = 0;
                try {
                    total_items = js.getInt("total_items");
                } catch (Exception e4) {
                }
                int max_page_items = 0;
                try {
                    max_page_items = js.getInt("max_page_items");
                } catch (Exception e5) {
                }
                // Same page formula and zero cases as in getVods: 30 items at 10 per page gives 3
                // pages.
                int pagecount = (int) Math.ceil((double) total_items / max_page_items);
                int total_items2 = 0;
                try {
                    total_items2 = js.getInt("total_items");
                } catch (Exception e6) {
                }
                result.put("total_items", total_items2);
                result.put("total_pages", pagecount);
                result.put("curr_page", pos);
                result.put("list", epgs);
            }
        } catch (Exception e7) {
        }
        return result;
    }

    /**
     * Returns the genre objects exactly as they appear in the reply, with no field mapping.
     * Reading fileName and building the request happen outside any try, so a missing fileName
     * reaches the caller as a JSONException. Later failures return the list gathered so far, which
     * is empty unless the failure came after the loop.
     */
    public ArrayList<JSONObject> getTvGenres(JSONObject serverInfo, boolean b) throws JSONException {
        ArrayList<JSONObject> tvgenres = new ArrayList<>();
        if (!serverInfo.has("urlbase")) {
            return tvgenres;
        }
        String path = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
        String finLocation = path + "/Server/" + serverInfo.getString("fileName") + "/tvGenre.dat";
        File file = new File(finLocation);
        String content = "";
        if (b && file.exists()) {
            try {
                String readFileToString = FileUtils2.readFileToString(file);
                content = readFileToString;
            } catch (Exception e) {
            }
        }
        JSONObject json = new JSONObject();
        if (content.length() == 0) {
            json.put("function", "portal.getTvGenres");
            json.put("serverInfo", serverInfo);
            // The reply string, despite its name, is the genre payload itself: below, it is cached
            // when it has no netErrCode, then parsed.
            String sessionId = NativeRequestKt.sendRequest(json, "json.toString()", SboxNative.getInstance());
            if (sessionId.length() != 0) {
                try {
                    if (!new JSONObject(sessionId).has("netErrCode")) FileUtils2.writeStringToFile(file, sessionId);
                } catch (Exception e2) {
                }
                content = sessionId;
            } else {
                return tvgenres;
            }
        }
        try {
            JSONObject result = new JSONObject(content);
            // An error reply is handed to the ChannelCatalog singleton through setExtras, and no
            // genres are returned.
            if (result.has("netErrCode")) {
                ChannelCatalog.Companion.getInstance().setExtras(result);
                return tvgenres;
            }
            // Here "js" is read directly as the genre array, unlike the other calls where "js" is
            // an object holding "data"; elements that are not objects are skipped.
            JSONArray data = result.getJSONArray("js");
            int arraycount = data.length();
            for (int i = 0; i < arraycount; i++) {
                try {
                    JSONObject genre = data.getJSONObject(i);
                    tvgenres.add(genre);
                } catch (Exception e3) {
                }
            }
            return tvgenres;
        } catch (Exception e4) {
            return tvgenres;
        }
    }
}
