// Stand-in for the NodeMediaClient RTSP player (cn.nodemedia), which is not on Maven Central.
// Decoding and showing a video stream is a device/renderer, so this plain stand-in only keeps
// the address and settings it is given and whether it has been started, stopped or released.
package cn.nodemedia;

import android.content.Context;

public class NodePlayer {
    private final Context context;
    private NodePlayerView playerView;
    private String inputUrl;
    private String rtspTransport;
    private boolean audioEnable = true;
    private boolean videoEnable = true;
    private boolean playing;
    private boolean released;

    public NodePlayer(Context context) {
        this.context = context;
    }

    public void setPlayerView(NodePlayerView playerView) {
        this.playerView = playerView;
        if (playerView != null) playerView.setPlayer(this);
    }

    public NodePlayerView getPlayerView() {
        return playerView;
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    public String getInputUrl() {
        return inputUrl;
    }

    public void setRtspTransport(String rtspTransport) {
        this.rtspTransport = rtspTransport;
    }

    public String getRtspTransport() {
        return rtspTransport;
    }

    public void setAudioEnable(boolean audioEnable) {
        this.audioEnable = audioEnable;
    }

    public boolean isAudioEnable() {
        return audioEnable;
    }

    public void setVideoEnable(boolean videoEnable) {
        this.videoEnable = videoEnable;
    }

    public boolean isVideoEnable() {
        return videoEnable;
    }

    /** Returns 0 (started), as the library does on success. */
    public int start() {
        playing = true;
        return 0;
    }

    public int stop() {
        playing = false;
        return 0;
    }

    /** Frees the player: it stops and is not used again. */
    public void release() {
        playing = false;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }
}
