/*
 * Holds six String fields for one course. Only id and name have getters, so instituteId, courseId,
 * courseAbbr and courseDegree can be set but not read back through this class.
 */
package api.stupidsid.studyresources.model;

/**
 * A course row of CoursesListActivity, shown by SemesterCourseAdapter.
 */
public class ResourceRecord {

    /**
     * Id and name are the only values readable here.
     */
    private String id;
    private String name;
    private String instituteId;
    private String courseId;
    private String courseAbbr;
    private String courseDegree;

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

    public void setInstituteId(String instituteId) {
        this.instituteId = instituteId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setCourseAbbr(String courseAbbr) {
        this.courseAbbr = courseAbbr;
    }

    public void setCourseDegree(String courseDegree) {
        this.courseDegree = courseDegree;
    }
}
