/*
 * Serializable group data from JSON. The "members" array fills doctorModels; patientModels and
 * select are set locally through setters. The constructors build a built-in group by name or an
 * id-only stub. equals and hashCode choose between id and name by the same positive-id test.
 */
package cn.com.jalrilia.chinesemedicine.model.patient;

import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A team, or one of the built-in patient groups (id 0, known by name).
 */
public class GroupModel implements Serializable {

    private int id;
    private String name;
    private String qr_code;
    private int members_count;
    private int patients_count;
    private List<PatientModel> patientModels;
    /**
     * The JSON key is "members"; without this annotation Gson would look for "doctorModels" and
     * leave the list null.
     */
    @SerializedName("members")
    private List<DoctorModel> doctorModels;
    private boolean select;

    public GroupModel() {
    }

    /**
     * For a built-in group: id stays 0, so equality falls back to the name.
     */
    public GroupModel(String name) {
        this.name = name;
    }

    /**
     * An id-only stub with a null name. It matches a loaded team with the same id, because both
     * ids are above 0.
     */
    public GroupModel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQr_code() {
        return qr_code;
    }

    public int getMembers_count() {
        return members_count;
    }

    public void setMembers_count(int members_count) {
        this.members_count = members_count;
    }

    /**
     * The getter and setter use camel case, while the field keeps the JSON key patients_count.
     */
    public int getPatientsCount() {
        return patients_count;
    }

    public void setPatientsCount(int patientsCount) {
        this.patients_count = patientsCount;
    }

    public List<PatientModel> getPatientModels() {
        return patientModels;
    }

    public void setPatientModels(List<PatientModel> patientModels) {
        this.patientModels = patientModels;
    }

    public List<DoctorModel> getDoctorModels() {
        return doctorModels;
    }

    public void setDoctorModels(List<DoctorModel> doctorModels) {
        this.doctorModels = doctorModels;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Teams (both ids above 0) are equal by id, built-in groups by name.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupModel)) return false;
        GroupModel other = (GroupModel) o;
        if (id > 0 && other.id > 0) return id == other.id;
        // Reached when either id is 0 or below. For example, two built-in groups with id 0 compare
        // their names, and two null names are equal.
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Follows the same rule as equals: a positive id is the hash itself (id 7 gives 7);
        // otherwise the hash is the name's hash, or 0 for a null name.
        return id > 0 ? id : (name == null ? 0 : name.hashCode());
    }
}
