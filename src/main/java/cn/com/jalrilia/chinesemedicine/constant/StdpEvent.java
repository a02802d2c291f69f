/*
 * Groups plain event payloads as static nested classes with public fields, so each one can be
 * built without a StdpEvent instance and filled field by field. The int constants at the top are
 * codes for moving between records, prescriptions and template selection; the values 1 and 3 are
 * not used.
 */
package cn.com.jalrilia.chinesemedicine.constant;

import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

public class StdpEvent {
    public static final int SELECT2RECIPE = 2;//选择病历回到处方
    public static final int RECORD2RECIPE = 4;//添加处方回到病历
    public static final int RECIPE2RECORD = 5;//病历管理-处方模板
    public static final int SELECT2RECORD = 6;//选择处方回到病历
    public static final int RECORD2SELECT = 7;//病历选择处方
    public static final int RECIPE2SELECT = 8;//选择处方模板

    public String message;//消息提示

    public static class PatientEvent {
        public int patient_id;
        public int record_id;
    }

    public static class RefreshEvent {
        public int pos;

        public RefreshEvent(int pos) {
            this.pos = pos;
        }
    }

    public static class PrescribeListEvent {
        public int type;
        public int record_id;
        public int position;
        public PrescriptionModel prescribes;
        public ArrayList<PrescriptionModel> prescriptionModels;
    }

    public static class DrugsEvent {
        public ArrayList<DrugsModel> drugs;
    }

    public static class LoginEvent {
        public boolean isLogout;
    }

    public static class TagModelEvent {
        public int type;
        public ArrayList<TagModel> tagModels;
    }

    /**
     * Pairs an unread count with the RongIM conversation type and the target id it belongs to.
     */
    public static class RefreshUnReadEvent {
        public int unReadNumber;
        public Conversation.ConversationType type;
        public String targetId;
    }
}
