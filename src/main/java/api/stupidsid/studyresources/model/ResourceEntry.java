/*
 * String-only holder tying a paper to its subject through subjectId, with its date, URL and isOld
 * flag; no field is parsed or checked.
 */
package api.stupidsid.studyresources.model;

/**
 * A question paper; files are named by paperId (qp_id).
 */
public class ResourceEntry {

    private String subjectId;
    /**
     * Because files are named from this value, two entries with the same paperId point at the same
     * file.
     */
    private String paperId;
    private String date;
    private String url;
    /**
     * A flag held as text, not a boolean; null until set.
     */
    private String isOld;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getPaperId() {
        return paperId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIsOld() {
        return isOld;
    }

    public void setIsOld(String isOld) {
        this.isOld = isOld;
    }
}
