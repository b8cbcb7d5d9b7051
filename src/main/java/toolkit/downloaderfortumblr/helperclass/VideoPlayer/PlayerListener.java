/*
 * Callback interface through which a VideoPlayer reports readiness, errors, play state changes,
 * start, pause, completion, release and buffering percentage.
 */
package toolkit.downloaderfortumblr.helperclass.VideoPlayer;

public interface PlayerListener {

    void onReady(VideoPlayer player);

    void onError(VideoPlayer player, Exception exception);

    void onPlayingChanged(VideoPlayer player, boolean isPlaying);

    void onCompleted(VideoPlayer player);

    void onStarted(VideoPlayer player);

    void onPaused(VideoPlayer player);

    void onReleased(VideoPlayer player);

    void onBufferProgress(int percentage);

}
