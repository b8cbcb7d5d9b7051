/*
 * No-op implementation of every PlayerListener callback, so a caller can subclass it and override
 * only the events it needs.
 */
package toolkit.downloaderfortumblr.helperclass.VideoPlayer.util;

import toolkit.downloaderfortumblr.helperclass.VideoPlayer.PlayerListener;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.VideoPlayer;

public class PlayerListenerAdapter implements PlayerListener {

    @Override public void onReady(VideoPlayer player) {

    }

    @Override public void onError(VideoPlayer player, Exception exception) {

    }

    @Override public void onPlayingChanged(VideoPlayer player, boolean isPlaying) {

    }

    @Override public void onCompleted(VideoPlayer player) {

    }

    @Override public void onStarted(VideoPlayer player) {

    }

    @Override public void onPaused(VideoPlayer player) {

    }

    @Override public void onReleased(VideoPlayer player) {

    }

    /**
     * Receives only a percentage, with no player reference, unlike the other callbacks.
     */
    @Override public void onBufferProgress(int percentage) {

    }

}
