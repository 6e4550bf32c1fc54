/*
 * Mutable holder for one notification: four String fields, each with a getter and a setter, and no
 * validation.
 */
package api.stupidsid.studyresources.model;

/**
 * A stored notification; unread is "1" until it is opened.
 */
public class Notification {

    private String id;
    private String title;
    private String content;
    /**
     * A String flag rather than a boolean, so it is compared as text; null until setUnread is
     * called.
     */
    private String unread;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUnread() {
        return unread;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }
}
