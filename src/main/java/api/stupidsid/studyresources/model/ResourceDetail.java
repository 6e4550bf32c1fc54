/*
 * Mutable holder of five String fields for one module. Id can be set but is not read back through
 * this class; the other four fields have both getter and setter.
 */
package api.stupidsid.studyresources.model;

/**
 * A syllabus module.
 */
public class ResourceDetail {

    private String id;
    private String label;
    private String name;
    /**
     * Kept as text; nothing here checks that it is numeric.
     */
    private String hours;
    private String content;

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
