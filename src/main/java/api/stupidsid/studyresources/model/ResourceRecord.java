package api.stupidsid.studyresources.model;

/**
 * A course row of CoursesListActivity, shown by SemesterCourseAdapter.
 */
public class ResourceRecord {

    private String id;
    private String name;
    private String url;
    private String description;
    private String type;
    private String code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
