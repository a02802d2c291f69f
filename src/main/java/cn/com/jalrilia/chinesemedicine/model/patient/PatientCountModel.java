/*
 * Holds team statistics as two int counters, mine and subsequent, plus a list of GroupModel teams,
 * each reached through a plain getter and setter with no checks; the list is stored as given and
 * may be null.
 */
package cn.com.jalrilia.chinesemedicine.model.patient;

import java.util.List;

/**
 * 团队统计model
 */
public class PatientCountModel {

    private int mine;
    private int subsequent;

    public int getSubsequent() {
        return subsequent;
    }

    public void setSubsequent(int subsequent) {
        this.subsequent = subsequent;
    }

    private List<GroupModel> teams;

    public int getMine() {
        return mine;
    }

    public void setMine(int mine) {
        this.mine = mine;
    }

    public List<GroupModel> getTeams() {
        return teams;
    }

    public void setTeams(List<GroupModel> teams) {
        this.teams = teams;
    }


}
