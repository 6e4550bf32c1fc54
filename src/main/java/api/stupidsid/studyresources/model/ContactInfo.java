package api.stupidsid.studyresources.model;

/**
 * A subject row of SubjectListActivity: name is subject_id, email is subject_name, phone is
 * qp_count, address is the buy-solutions flag and website is exam_date.
 */
public class ContactInfo {

    private String name;
    private String email;
    private String phone;
    private String address;
    private String website;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
