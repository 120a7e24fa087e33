package eu.torralor.fiemobility.data;

/**
 * One tile of a tools list: the module it opens, its drawable, title and sub-title; every field
 * starts non-null.
 */
public class ToolsEntry {

    /**
     * Module key (e.g. "CARS") that the onClickTool handlers dispatch on.
     */
    public String module = "";
    /**
     * Drawable resource id.
     */
    public Integer image = 0;
    public String title = "";
    public String info = "";

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

}
