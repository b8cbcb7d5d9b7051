/*
 * Describes one saved file as PostDatabase returns it. It holds the location plus whether that
 * file was saved in document mode, in which case MediaUtils treats the path as a content URI
 * rather than a file path.
 */
package toolkit.downloaderfortumblr.model;

public class StoredPath {

    /**
     * These boxed flags are null after the no-argument constructor. Unboxing a null mdPermission
     * in a boolean test throws NullPointerException.
     */
    private Boolean selected;
    private String path;
    private Boolean mdPermission;

    public StoredPath(){

    }

    public StoredPath(String path,Boolean mdPermission,Boolean selected){
        this.path = path;
        this.mdPermission = mdPermission;
        this.selected = selected;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getMdPermission() {
        return mdPermission;
    }

    public void setMdPermission(Boolean mdPermission) {
        this.mdPermission = mdPermission;
    }

    public String getPath() {
        return path;
    }

}
