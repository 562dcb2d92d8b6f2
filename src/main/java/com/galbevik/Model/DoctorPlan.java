package com.galbevik.Model;

/**
 * One online doctor plan from online_doctor_plan.php, as a row of the plan screen. The price is in
 * rupees and the validity in months, as the server sent them.
 */
public class DoctorPlan {
    private String pid;
    private String plan_name;
    private String price;
    private String validity;
    private String details;

    public DoctorPlan(String pid, String plan_name, String price, String validity, String details) {
        this.pid = pid;
        this.plan_name = plan_name;
        this.price = price;
        this.validity = validity;
        this.details = details;
    }

    public String getPid() {
        return pid;
    }

    public String getPname() {
        return plan_name;
    }

    public String getPrice() {
        return price;
    }
}
