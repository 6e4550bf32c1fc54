/*
 * Plain holder for one subject row: five private String fields, each with a getter and a setter,
 * and nothing is parsed or checked. Counts, flags and dates stay as the text they were set with,
 * and every getter returns null until its setter has been called.
 */
package api.stupidsid.studyresources.model;

/**
 * A subject row of SubjectListActivity, filled from the subject_id, subject_name, qp_count,
 * subject_shows_buy_solutions and exam_date columns.
 */
public class ContactInfo {

    private String subjectId;
    private String subjectName;
    /**
     * Kept as text, not a number, so a caller must parse it before comparing or counting with it.
     */
    private String paperCount;
    private String productStatus;
    /**
     * Stored as given; no date parsing or format check happens here.
     */
    private String examDate;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getPaperCount() {
        return paperCount;
    }

    public void setPaperCount(String paperCount) {
        this.paperCount = paperCount;
    }

    public String getProductStatus() {
        return productStatus;
    }

    public void setProductStatus(String productStatus) {
        this.productStatus = productStatus;
    }

    public String getExamDate() {
        return examDate;
    }

    public void setExamDate(String examDate) {
        this.examDate = examDate;
    }
}
