/*
 * Supplies default addon behaviour for subclasses to override: the loaders and fetchers return
 * empty JSON objects, resolveStream hands its input back unchanged, and isDirect answers false.
 * setPluginId stores the key that isPlayable and subclasses use to find this addon's entry in
 * ContentsManager's home parameters.
 */
package app.addons;

import androidx.lifecycle.ViewModel;

import app.channels.ContentsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base addon with empty default loaders and resolvers; subclasses override what they support.
 */
public class BaseAddon extends ViewModel {
    /** Key of this addon's entry in the ContentsManager parameters. */
    public String m_session_key = "";

    /**
     * Returns the item's "id" as a string, or an empty string when the key is absent, holds JSON
     * null, or reading it throws.
     */
    public String extractId(JSONObject content) {
        String id = "";
        try {
            if(!content.isNull("id"))
                id = content.getString("id");
        } catch (Exception e) {}
        return id;
    }

    public JSONObject loadSection(String url) { return new JSONObject(); }
    public JSONObject loadListing(String url) { return new JSONObject(); }
    public JSONObject fetchSections(String url) throws InterruptedException, JSONException { return new JSONObject(); }
    public JSONObject resolveStream(JSONObject content) { return content; }
    public JSONObject resolveUrls(JSONObject node, boolean promiscuous) { return new JSONObject(); }
    public JSONObject fetchMetadata(JSONObject media) throws JSONException { return new JSONObject(); }

    public final void setPluginId(String key) {
        m_session_key = key;
    }

    public boolean isDirect(JSONObject content) {
        return false;
    }

    public boolean isPlayable(JSONObject content) {
        boolean isPlay = true;
        try {
            // Reads "playable" from this addon's entry in the home parameters. If the entry is
            // missing, is not a JSONObject, or lacks the flag, the exception is swallowed and the
            // default true stands.
            isPlay = ((JSONObject) ContentsManager.getInstance().getHomeParams().get(m_session_key)).getBoolean("playable");
        } catch (Exception err) { }
        return isPlay;
    }
}
