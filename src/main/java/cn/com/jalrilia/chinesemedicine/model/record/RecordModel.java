/*
 * Carries one patient record as plain data: the writing doctor, ids, free-text findings, three
 * dose counts, timestamps kept as strings, grouped media lists and a list of prescriptions. Every
 * accessor only reads or writes its field, with no validation, conversion or copying, so a list
 * passed in is the same object later returned. The class and its nested AttachmentsBean implement
 * Serializable; Java serialization of a filled instance succeeds only if the DoctorModel,
 * PrescriptionModel and ImageUIModel objects it holds are serializable too.
 */
package cn.com.jalrilia.chinesemedicine.model.record;

import cn.com.jalrilia.chinesemedicine.model.ImageUIModel;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;

import java.io.Serializable;
import java.util.List;

public class RecordModel implements Serializable {

    /**
     * Doctor object for the record, kept beside the plain user_id; nothing here keeps the two
     * consistent.
     */
    private DoctorModel user;
    /**
     * Field names stay in snake_case, so a mapper that binds by field name, such as Gson, reads
     * and writes keys with exactly these spellings; renaming a field changes its key.
     */
    private int id;
    private int user_id;
    private int patient_id;
    private String symptom;
    private String present_history;
    private String present;
    private String look;
    private String auxiliary;
    private String dialectical;
    private String diagnose;
    private String therapy;
    private String method;
    /**
     * The dose counts are unchecked ints and read as 0 when never set.
     */
    private int all_dose;
    private int daily_dose;
    private int per_dose_times;
    private String remark;
    /**
     * Reads as false when never set.
     */
    private boolean is_first;
    /**
     * Both timestamps are kept as raw strings; nothing here parses or formats them.
     */
    private String created_at;
    private String updated_at;

    /**
     * Null until set; each of the three media lists inside it can be null on its own.
     */
    private AttachmentsBean attachments;

    private List<PrescriptionModel> recipes;

    public DoctorModel getUser() {
        return user;
    }

    public void setUser(DoctorModel user) {
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    /**
     * Named isIs_first because the bean getter pattern prefixes a boolean field with is, and the
     * field name itself already starts with is.
     */
    public boolean isIs_first() {
        return is_first;
    }

    public void setIs_first(boolean is_first) {
        this.is_first = is_first;
    }

    public String getSymptom() {
        return symptom;
    }

    public void setSymptom(String symptom) {
        this.symptom = symptom;
    }

    public String getPresent_history() {
        return present_history;
    }

    public void setPresent_history(String present_history) {
        this.present_history = present_history;
    }

    public String getPresent() {
        return present;
    }

    public void setPresent(String present) {
        this.present = present;
    }

    public String getLook() {
        return look;
    }

    public void setLook(String look) {
        this.look = look;
    }

    public String getAuxiliary() {
        return auxiliary;
    }

    public void setAuxiliary(String auxiliary) {
        this.auxiliary = auxiliary;
    }

    public String getDialectical() {
        return dialectical;
    }

    public void setDialectical(String dialectical) {
        this.dialectical = dialectical;
    }

    public String getDiagnose() {
        return diagnose;
    }

    public void setDiagnose(String diagnose) {
        this.diagnose = diagnose;
    }

    public String getTherapy() {
        return therapy;
    }

    public void setTherapy(String therapy) {
        this.therapy = therapy;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getAll_dose() {
        return all_dose;
    }

    public void setAll_dose(int all_dose) {
        this.all_dose = all_dose;
    }

    public int getDaily_dose() {
        return daily_dose;
    }

    public void setDaily_dose(int daily_dose) {
        this.daily_dose = daily_dose;
    }

    public int getPer_dose_times() {
        return per_dose_times;
    }

    public void setPer_dose_times(int per_dose_times) {
        this.per_dose_times = per_dose_times;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public AttachmentsBean getAttachments() {
        return attachments;
    }

    public void setAttachments(AttachmentsBean attachments) {
        this.attachments = attachments;
    }

    public List<PrescriptionModel> getRecipes() {
        return recipes;
    }

    public void setRecipes(List<PrescriptionModel> recipes) {
        this.recipes = recipes;
    }



    /**
     * Groups the record's media by kind into record, video and tongue lists of ImageUIModel; it is
     * Serializable so it can be written out with its enclosing RecordModel.
     */
    public static class AttachmentsBean implements Serializable {
        private List<ImageUIModel> record;
        private List<ImageUIModel> video;
        private List<ImageUIModel> tongue;

        public List<ImageUIModel> getRecord() {
            return record;
        }

        public void setRecord(List<ImageUIModel> record) {
            this.record = record;
        }

        public List<ImageUIModel> getVideo() {
            return video;
        }

        public void setVideo(List<ImageUIModel> video) {
            this.video = video;
        }

        public List<ImageUIModel> getTongue() {
            return tongue;
        }

        public void setTongue(List<ImageUIModel> tongue) {
            this.tongue = tongue;
        }
    }

}
