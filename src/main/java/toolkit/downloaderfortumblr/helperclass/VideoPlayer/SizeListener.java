/*
 * Package-private callback that receives a new width and height together.
 */
package toolkit.downloaderfortumblr.helperclass.VideoPlayer;

interface SizeListener {
    void onSizeChanged(int width, int height);
}
