/*
 * A mutable holder for one sub-task row, built with the empty constructor and filled field by
 * field through setters.
 */
package com.galbevik.Model;

/**
 * One sub-task row of walk_sub_task_list.php as WalkSubTaskListActivity shows it; no is its
 * 1-based place in the list.
 */
public class SubTask {
    /**
     * All ten values, including no, are Strings; nothing in this class parses or checks them.
     */
    private String no, doneSubTaskId, doneStatus, type, title, instruction, recite, audio, video, penaltyType;

    /**
     * Every field stays null until its setter is called, so a getter can return null for any value
     * the caller never set.
     */
    public SubTask() {
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getDoneSubTaskId() {
        return doneSubTaskId;
    }

    public void setDoneSubTaskId(String doneSubTaskId) {
        this.doneSubTaskId = doneSubTaskId;
    }

    public String getDoneStatus() {
        return doneStatus;
    }

    public void setDoneStatus(String doneStatus) {
        this.doneStatus = doneStatus;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getRecite() {
        return recite;
    }

    public void setRecite(String recite) {
        this.recite = recite;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getPenaltyType() {
        return penaltyType;
    }

    public void setPenaltyType(String penaltyType) {
        this.penaltyType = penaltyType;
    }
}
