/*
 * Holds one machine record as six strings given to the constructor, with a getter and setter for
 * each.
 */
package com.valbetor.lps_asi.ListData;

public class Machine_Lists {
    String Machine_No;
    String Machine_Code;
    String Type;
    /**
     * Delay and ready time stay as text, and no unit or format is enforced here, so callers parse
     * them as needed.
     */
    String Delay_min;
    String Ready_dt;
    /**
     * The printer address is kept as a plain string and is not validated.
     */
    String Printer_IP;

    /**
     * Arguments are positional strings, so their order must match the field order above.
     */
    public Machine_Lists(String Machine_No, String Machine_Code, String Type, String Delay_min, String Ready_dt, String Printer_IP) {
        this.Machine_No = Machine_No;
        this.Machine_Code = Machine_Code;
        this.Type = Type;
        this.Delay_min = Delay_min;
        this.Ready_dt = Ready_dt;
        this.Printer_IP = Printer_IP;
    }

    public String getMachine_No() {
        return Machine_No;
    }

    public void setMachine_No(String machine_No) {
        Machine_No = machine_No;
    }

    public String getMachine_Code() {
        return Machine_Code;
    }

    public void setMachine_Code(String machine_Code) {
        Machine_Code = machine_Code;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getDelay_min() {
        return Delay_min;
    }

    public void setDelay_min(String delay_min) {
        Delay_min = delay_min;
    }

    public String getReady_dt() {
        return Ready_dt;
    }

    public void setReady_dt(String ready_dt) {
        Ready_dt = ready_dt;
    }

    public String getPrinter_IP() {
        return Printer_IP;
    }

    public void setPrinter_IP(String printer_IP) {
        Printer_IP = printer_IP;
    }
}
