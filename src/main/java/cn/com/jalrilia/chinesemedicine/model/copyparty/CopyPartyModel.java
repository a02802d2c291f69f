/*
 * A read-only entry from JSON that pairs a patient with the uploader's name and the created_at
 * string. The nested classes mirror the nested JSON objects.
 */
package cn.com.jalrilia.chinesemedicine.model.copyparty;

public class CopyPartyModel {

    private PatientBean patient;
    private UploadBy upload_by;
    private String created_at;

    public PatientBean getPatient() {
        return patient;
    }

    public UploadBy getUpload_by() {
        return upload_by;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * Mirrors the nested "patient" object. Here diagnose and recipes are plain strings, not lists
     * of prescriptions.
     */
    public static class PatientBean {
        private int id;
        private String name;
        private String diagnose;
        private String recipes;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDiagnose() {
            return diagnose;
        }

        public String getRecipes() {
            return recipes;
        }
    }

    /**
     * Only the uploader's name is kept from the upload_by object.
     */
    public static class UploadBy {
        private String name;

        public String getName() {
            return name;
        }
    }
}
