/*
 * Plain data holder for one downloaded post. It holds the media URL, an optional video thumbnail,
 * the post link, the author name and avatar, the caption, and three type flags. PostDatabase fills
 * it from a row and writes it back through these accessors, which only get and set fields.
 */
package toolkit.downloaderfortumblr.model;

public class Post {
    /**
     * The gif and image flags are boxed and stay null until set, while the video flag is a
     * primitive that defaults to false. PostDatabase stores all three via String.valueOf, so an
     * unset boxed flag is written as "null" and read back as false.
     */
    private Boolean gifFlag;
    private String mediaUrl;
    private String videoThumb;
    private String postUrl;
    private String profilePic;
    private String caption;
    private String username;
    private Boolean imageFlag;
    private boolean videoFlag;

    public String getUsername() {
        return username;
    }

    public void setImageFlag(Boolean imageFlag) {
        this.imageFlag = imageFlag;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVideoFlag(boolean videoFlag) {
        this.videoFlag = videoFlag;
    }

    public String getCaption() {
        return caption;
    }

    public void setGifFlag(Boolean gifFlag) {
        this.gifFlag = gifFlag;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public boolean isVideoFlag() {
        return videoFlag;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setVideoThumb(String videoThumb) {
        this.videoThumb = videoThumb;
    }

    public Boolean getImageFlag() {
        return imageFlag;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public Boolean getGifFlag() {
        return gifFlag;
    }

    public String getVideoThumb() {
        return videoThumb;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

}
