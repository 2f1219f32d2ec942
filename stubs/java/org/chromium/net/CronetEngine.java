// Stand-in for Chromium's Cronet network engine (org.chromium.net), which can't be had here: only
// the members the app calls. The engine holds its settings; requests made through ExoPlayer's
// CronetDataSource stand-in go over plain HTTP instead.
package org.chromium.net;

public abstract class CronetEngine {
}
