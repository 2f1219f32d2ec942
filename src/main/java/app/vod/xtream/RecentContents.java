/*
 * Keeps a newest-first list of items and mirrors it as a JSON array of id strings in
 * recentContents.json under the app files directory, optionally inside folder. loadHistory
 * rebuilds the list by looking each stored id up in a caller-supplied map. addRecent moves
 * currentItem to the front, and removeRecent drops one entry or wipes everything. Every write
 * rewrites the whole file from history, and folder must be set before these calls because all
 * three build the path from it.
 */
package app.vod.xtream;

import app.sbox.leanback.trezorx.SboxApplication;

import kotlin.collections.CollectionsKt;

import app.channels.ContentsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import files.FileUtils2;

public class RecentContents {

    public JSONObject current = new JSONObject();

    public String query = "";

    public String category = "";

    public String title = "";

    /**
     * Subfolder of the files directory that holds recentContents.json; when empty, the file sits
     * directly in the files directory.
     */
    public String folder = "";

    /**
     * Key looked up in the ContentsManager home params by isPlayable; it is set through
     * setPluginId.
     */
    public String contentId = "";

    /**
     * Source that addRecent copies into history; it must have an "id" equal to getContentId of the
     * argument.
     */
    public JSONObject currentItem = new JSONObject();
    /**
     * Each entry is a copy flagged "isHistory", with the newest at index 0.
     */
    public final ArrayList<JSONObject> history = new ArrayList();
    public int count;
    public boolean loaded;

    /**
     * Ignores item and reads the "playable" flag stored under contentId. If that entry is absent,
     * is not a JSONObject or lacks the flag, the exception is caught and the result is true.
     */
    public boolean isPlayable(JSONObject item) {
        try {
            final HashMap contents = ContentsManager.getInstance().getHomeParams();
            final JSONObject data = (JSONObject) contents.get(contentId);
            return data.getBoolean("playable");
        } catch (Exception e) {
            return true;
        }
    }

    public void removeRecent(JSONObject data) {
        try {
            String filesDir = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
            // With folder "vod" this resolves to <filesDir>/vod/recentContents.json, and with an
            // empty folder to <filesDir>/recentContents.json.
            String dataFile = (this.folder.length() == 0 ? filesDir : filesDir + "/" + this.folder) + "/recentContents.json";
            boolean all = false;

            try {
                // A missing or non-boolean "rmAll" leaves all false, so only an explicit true
                // wipes the list.
                all = data.getBoolean("rmAll");
            } catch (Exception e) {
            }

            if (all) {
                this.history.clear();
                File file = new File(dataFile);
                file.delete();
            } else {
                // An empty id ends the call with history and file unchanged.
                String contentId = this.getContentId(data);
                if (contentId.length() == 0) {
                    return;
                }

                Iterator itr = this.history.iterator();

                while (itr.hasNext()) {
                    JSONObject json = (JSONObject) itr.next();

                    try {
                        if (contentId.equals(json.getString("id"))) {
                            // Removing through the list while iterating works only because of the
                            // break; a further next() would throw ConcurrentModificationException.
                            this.history.remove(json);
                            break;
                        }
                    } catch (Exception e) {
                    }
                }

                JSONArray arr = new JSONArray();
                itr = this.history.iterator();

                while (itr.hasNext()) {
                    JSONObject json = (JSONObject) itr.next();

                    try {
                        arr.put(json.getString("id"));
                    } catch (Exception e) {
                    }
                }

                File file = new File(dataFile);
                String text = arr.toString();
                FileUtils2.writeStringToFile(file, text);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns an empty string here, which makes addRecent return false and removeRecent skip
     * single removals.
     */
    public String getContentId(JSONObject item) {
        return "";
    }

    public boolean addRecent(JSONObject current) {
        try {
            String contentId = this.getContentId(current);
            // A missing "id" on currentItem throws and is caught below, so the result is false, as
            // for an id mismatch.
            if (contentId.length() == 0 || !contentId.equals(this.currentItem.getString("id"))) {
                return false;
            }

            Iterator itr = this.history.iterator();

            while (itr.hasNext()) {
                JSONObject json = (JSONObject) itr.next();

                try {
                    if (contentId.equals(json.getString("id"))) {
                        this.history.remove(json);
                        break;
                    }
                } catch (Exception e) {
                }
            }

            // Reparsing the text makes newRecent a separate object, so later edits to currentItem
            // do not reach the history entry.
            JSONObject newRecent = new JSONObject(this.currentItem.toString());
            newRecent.put("isHistory", true);
            this.history.add(0, newRecent);
            // Caps the list at 50: with 50 entries, inserting a 51st removes the oldest, which is
            // the last element.
            if (this.history.size() > 50) {
                CollectionsKt.removeLast(this.history);
            }

            itr = this.history.iterator();

            JSONArray arr;
            JSONObject json;
            for (arr = new JSONArray(); itr.hasNext();
            ) {
                json = (JSONObject) itr.next();

                try {
                    arr.put(json.getString("id"));
                } catch (Exception e) {
                }
            }

            String file = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
            String dataFile = (this.folder.length() == 0 ? file : file + "/" + this.folder) + "/recentContents.json";
            File target = new File(dataFile);
            String text = arr.toString();
            FileUtils2.writeStringToFile(target, text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void loadHistory(HashMap<String, JSONObject> contents) {
        JSONArray arr;
        try {
            String filesDir = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
            String dataFile = (this.folder.length() == 0 ? filesDir : filesDir + "/" + this.folder) + "/recentContents.json";
            File file = new File(dataFile);
            // A missing or unparsable file is caught and treated as an empty array.
            String content = FileUtils2.readFileToString(file);
            arr = new JSONArray(content);
        } catch (Exception e) {
            arr = new JSONArray();
        }

        // Clears even when the read failed, so a bad file leaves an empty history.
        this.history.clear();
        int count = arr.length();

        for (int i = 0; i < count; ++i) {
            try {
                String id = arr.getString(i);
                // Ids absent from contents are skipped, so items no longer offered drop out while
                // the newest-first file order is kept.
                if (contents.containsKey(id)) {
                    JSONObject content = (JSONObject) contents.get(id);
                    JSONObject item = new JSONObject(content.toString());
                    item.put("isHistory", true);
                    this.history.add(item);
                }
            } catch (Exception e) {
            }
        }

    }

    public JSONObject createEmptyRecord() {
        return new JSONObject();
    }

    public JSONObject createRecord(JSONObject entries) {
        return new JSONObject();
    }

    public JSONObject createInfo() {
        return new JSONObject();
    }

    // Fills in the default arguments of buildQuery selected by the mask bits.
    public static JSONObject buildQuery$default(RecentContents contents, JSONObject category, JSONObject pageInfo, String query, int mask, Object unused) {
        // Bit 2 replaces pageInfo and bit 4 replaces query; with mask 6 both become empty, and
        // category always passes through unchanged.
        if ((mask & 2) != 0) {
            pageInfo = new JSONObject();
        }

        if ((mask & 4) != 0) {
            query = "";
        }

        return contents.buildQuery(category, pageInfo, query);
    }

    public JSONObject buildQuery(JSONObject category, final JSONObject pageInfo, String query) {
        return new JSONObject();
    }

    public final void setQuery(String query) {
        this.query = query;
    }

    public final void setPluginId(String value) {
        this.contentId = value;
    }

    public final String getQuery() { return query; }
    public final String getCategory() { return category; }
    public final void setCategory(String value) { this.category = value; }
    public final String getTitle() { return title; }
    public final void setTitle(String value) { this.title = value; }
    public final String getFolder() { return folder; }
    public final void setFolder(String value) { this.folder = value; }
    public final int getCount() { return count; }
    public final void setCount(int value) { this.count = value; }
    public final boolean getLoaded() { return loaded; }
    public final void setLoaded(boolean value) { this.loaded = value; }
    public final void setCurrentItem(JSONObject value) { this.currentItem = value; }

}
