/*
 * Pairs a file path, fixed at construction, with a selection mark that starts false.
 */
package toolkit.downloaderfortumblr.model;

public class SelectableItem {
    private boolean selected;
    private String path;

    public SelectableItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

}
