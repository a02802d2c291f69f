/*
 * Doctor data from JSON that also serves as a BRVAH multi-item entry: getItemType returns type,
 * which picks the row layout. type, select and avatar are the fields that can change after
 * parsing. equals and hashCode go by id alone.
 */
package cn.com.jalrilia.chinesemedicine.model.doctor;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/**
 * A doctor. type 1 is a team member row, 0 the "add member" cell of TeamDetailAdapter.
 */
public class DoctorModel implements MultiItemEntity, Serializable {

    private int id;
    private String name;
    private String avatar;
    private String title;
    private String hospital;
    private String phone;
    private boolean is_verified;
    private String rong_token;
    private int teams_count;
    private int status_code;
    private String we_qr_code;
    private String qr_code;
    /**
     * Defaults to 1, so a parsed or newly built doctor is a member row; setType(0) turns an
     * instance into the add cell.
     */
    private int type = 1;
    /**
     * A selection mark for pick lists. It plays no part in equality.
     */
    private boolean select;

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getItemType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTitle() {
        return title;
    }

    public String getHospital() {
        return hospital;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isIs_verified() {
        return is_verified;
    }

    public String getRong_token() {
        return rong_token;
    }

    public int getTeams_count() {
        return teams_count;
    }

    public int getStatus_code() {
        return status_code;
    }

    public String getWe_qr_code() {
        return we_qr_code;
    }

    public String getQr_code() {
        return qr_code;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Only id is compared, so select, type and every other field are ignored. Any two instances
     * that never got an id (both 0) are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DoctorModel && ((DoctorModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
