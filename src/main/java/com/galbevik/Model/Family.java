package com.galbevik.Model;

/**
 * Holds either a family record (vf_id, vf_name) or a member joining it (uid and names), depending
 * on which constructor built it; the other group stays null.
 */
public class Family {
    //    family
    private String vf_id,vf_name;
//    join family
    private String uid,user_name,fisrt_name,last_name;

    public Family() {
    }

    public Family(String uid, String user_name, String fisrt_name, String last_name) {
        this.uid = uid;
        this.user_name = user_name;
        this.fisrt_name = fisrt_name;
        this.last_name = last_name;
    }

    public Family(String vf_id, String vf_name) {
        this.vf_id = vf_id;
        this.vf_name = vf_name;
    }
}
