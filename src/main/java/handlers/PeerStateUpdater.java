/*
 * Runnable with two unrelated behaviours, chosen by the constructor through kind, with the four
 * Object fields reused under different types for each. Kind 0 takes a peer event and its payload
 * text. It logs the event, merges any name and location from the payload into the PeerListener,
 * and builds a suffix from them. It then sets the activity's resolvingMessage and debug text
 * colour from the event's ordinal, and always ends with statsUpdater.update(). Kind 1 forwards
 * stored media-source data to a listener.
 */
package handlers;

import android.util.Log;

import app.sbox.leanback.trezorx.PlayerActivity;

import com.synedor.goblin.Goblin;

import kotlin.jvm.internal.Intrinsics;

import peer.PeerInfo;

import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

public final class PeerStateUpdater implements Runnable {

    /**
     * 0 from the peer-event constructor and 1 from the media constructor; no other value is set.
     */
    public final int kind;
    /**
     * For kind 0 owner, event, data and target hold the activity, event id, payload and listener.
     * For kind 1 they hold the period id, dispatcher, listener and load data.
     */
    public final Object owner;
    public final Object event;
    public final Object data;
    public final Object target;

    @Override
    public final void run() {
        String currentPrefix;
        switch (kind) {
            case 0:
                Goblin.EventId event = (Goblin.EventId) this.event;
                String data = (String) this.data;
                PlayerActivity owner = (PlayerActivity) this.owner;
                PlayerActivity.PeerListener eventData = (PlayerActivity.PeerListener) this.target;

                Intrinsics.checkNotNullParameter(event, "$eventId");
                Intrinsics.checkNotNullParameter(data, "$eventData");
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Intrinsics.checkNotNullParameter(eventData, "this$1");

                // The payload text is added to the log line only for EVENT_MESSAGE_ID; other
                // events log just the id.
                String messageLog = (event == Goblin.EventId.EVENT_MESSAGE_ID) ? " [" + data + "]" : "";

                Log.i(owner.TAG, "[@p2p] event: " + event + messageLog);

                try {
                    // A field that is null in the parsed PeerInfo falls back to the listener's
                    // current value. So name and location change only when the payload supplies
                    // them.
                    PeerInfo peerInfo = PeerInfo.fromJson(data);

                    String currentTitle = peerInfo.name;
                    if (currentTitle == null)
                        currentTitle = eventData.peerName;

                    // Throws if both the payload and the listener lack a name; that exception is
                    // caught below and leaves the details as they were.
                    Intrinsics.checkNotNullParameter(currentTitle, "<set-?>");
                    eventData.peerName = currentTitle;

                    String currentPrefix2 = peerInfo.location;
                    if (currentPrefix2 == null)
                        currentPrefix2 = eventData.peerLocation;

                    Intrinsics.checkNotNullParameter(currentPrefix2, "<set-?>");
                    eventData.peerLocation = currentPrefix2;
                } catch (Exception e) {
                    // keep the previous peer details
                }

                // Builds the suffix from whichever parts are non-empty: name "box" and location
                // "hall" give " (box at hall)", name alone gives " (box)", and neither gives "".
                // In the last case the messages below carry no parentheses.
                if (eventData.peerName.length() > 0) {
                    if (eventData.peerLocation.length() > 0) {
                        currentPrefix = eventData.peerName + " at " + eventData.peerLocation;
                    } else {
                        currentPrefix = eventData.peerName;
                    }
                } else if (eventData.peerLocation.length() > 0) {
                    currentPrefix = eventData.peerLocation;
                } else {
                    currentPrefix = "";
                }
                if (currentPrefix.length() > 0) {
                    currentPrefix = " (" + currentPrefix + ")";
                }
                // bufferRetries is overwritten with the event's ordinal on every event, before the
                // message is chosen.
                owner.bufferRetries = event.ordinal();
                // Ordinals with no case, such as 0, 1, 13 and 14, leave resolvingMessage and the
                // colour unchanged and only refresh the stats. Every path ends with
                // statsUpdater.update(), so the display always reflects the latest state.
                switch (event.ordinal()) {
                    case 2:
                        owner.resolvingMessage = "Connecting to NPTS... Faild!!";
                        // -65536 is the Android color int for opaque red, used by every failure
                        // case. Cases that set no colour keep whatever colour was last set. So
                        // after a failure the text stays red through later progress messages until
                        // ordinal 11 turns it green.
                        owner.getDebugTextView3().setTextColor(-65536);
                        owner.statsUpdater.update();
                        return;
                    case 3:
                        owner.resolvingMessage = "Connecting to NPTS... OK!";
                        owner.statsUpdater.update();
                        return;
                    case 4:
                        owner.resolvingMessage = "NPT requested for peer" + currentPrefix + "...";
                        owner.statsUpdater.update();
                        return;
                    case 5:
                        owner.resolvingMessage = "NPT attempted with peer" + currentPrefix + "...";
                        owner.statsUpdater.update();
                        return;
                    case 6:
                        owner.resolvingMessage = "NPT attempted with peer" + currentPrefix + "... Failed!!";
                        owner.getDebugTextView3().setTextColor(-65536);
                        owner.statsUpdater.update();
                        return;
                    case 7:
                        owner.resolvingMessage = "NPT succeed with peer" + currentPrefix + "... OK!";
                        owner.statsUpdater.update();
                        return;
                    case 8:
                        owner.resolvingMessage = "Peer not connected" + currentPrefix + "!!";
                        owner.getDebugTextView3().setTextColor(-65536);
                        owner.statsUpdater.update();
                        return;
                    case 9:
                        owner.resolvingMessage = "Connecting to peer" + currentPrefix + "...";
                        owner.statsUpdater.update();
                        return;
                    case 10:
                        owner.resolvingMessage = "Connecting to peer" + currentPrefix + "... Failed!!";
                        // Only for live content, ordinal 10 restarts playback before the message
                        // is shown.
                        if (owner.isLive)
                            owner.restartPlayContents();
                        owner.getDebugTextView3().setTextColor(-65536);
                        owner.statsUpdater.update();
                        return;
                    case 11:
                        owner.resolvingMessage = "Connected to peer" + currentPrefix;
                        // -16711936 is the Android color int for opaque green; only ordinal 11
                        // sets it.
                        owner.getDebugTextView3().setTextColor(-16711936);
                        owner.statsUpdater.update();
                        return;
                    case 12:
                        owner.resolvingMessage = "Connection lost to peer" + currentPrefix + "!!";
                        owner.getDebugTextView3().setTextColor(-65536);
                        owner.statsUpdater.update();
                        return;
                    case 15:
                        owner.resolvingMessage = "Peer has disconnected" + currentPrefix + "!!";
                        owner.getDebugTextView3().setTextColor(-65536);
                        owner.statsUpdater.update();
                        return;
                    default:
                        owner.statsUpdater.update();
                        return;
                }

            default:
                // kind 1 forwards the window index, the media period and the load data to
                // listener.onDownstreamFormatChanged, using
                // the fields as the second constructor stored them.
                MediaSourceEventListener.EventDispatcher block = (MediaSourceEventListener.EventDispatcher) this.event;
                MediaSourceEventListener listener = (MediaSourceEventListener) this.data;
                MediaSource.MediaPeriodId mediaPeriod = (MediaSource.MediaPeriodId) this.owner;
                MediaLoadData loadData = (MediaLoadData) this.target;

                listener.onDownstreamFormatChanged(block.windowIndex, mediaPeriod, loadData);

                return;
        }
    }

    /**
     * Kind 0 constructor; all four arguments are checked for null only when run executes.
     */
    public PeerStateUpdater(Goblin.EventId eventId, String eventData, PlayerActivity activity, PlayerActivity.PeerListener listener) {
        this.kind = 0;
        this.event = eventId;
        this.data = eventData;
        this.owner = activity;
        this.target = listener;
    }

    /**
     * The arguments are stored in fields named for the peer case, and run reads them back using
     * this same mapping.
     */
    public PeerStateUpdater(MediaSourceEventListener.EventDispatcher block, MediaSourceEventListener listener, MediaSource.MediaPeriodId mediaPeriod, MediaLoadData loadData) {
        this.kind = 1;
        this.event = block;
        this.data = (Object)listener;
        this.owner = (Object)mediaPeriod;
        this.target = (Object)loadData;
    }
}
