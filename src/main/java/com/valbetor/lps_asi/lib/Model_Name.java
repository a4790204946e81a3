/*
 * Holds one selectable model as six strings and supplies them through getters that override
 * SpinObjectModel, so code holding a SpinObjectModel reads these values.
 */
package com.valbetor.lps_asi.lib;

public class Model_Name extends SpinObjectModel {
    String ICS_Code;
    String Name;
    String Rank;
    String Customer;
    String Qty_Reel;
    String Type;


    /**
     * No super call is written, so SpinObjectModel's no-argument constructor runs before these
     * fields are set.
     */
    public Model_Name(String ICS_Code, String Name, String Rank, String Customer, String Qty_Reel,String Type) {
        this.ICS_Code = ICS_Code;
        this.Name = Name;
        this.Rank = Rank;
        this.Customer = Customer;
        this.Qty_Reel = Qty_Reel;
        this.Type = Type;
    }

    @Override
    public String getICS_Code() {
        return ICS_Code;
    }

    /**
     * Each field is set only by the constructor and its own setter, and the overriding getter
     * returns it exactly as stored.
     */
    public void setICS_Code(String ICS_Code) {
        this.ICS_Code = ICS_Code;
    }

    @Override
    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public String getRank() {
        return Rank;
    }

    public void setRank(String rank) {
        Rank = rank;
    }

    @Override
    public String getCustomer() {
        return Customer;
    }

    public void setCustomer(String customer) {
        Customer = customer;
    }

    @Override
    public String getQty_Reel() {
        return Qty_Reel;
    }

    public void setQty_Reel(String qty_Reel) {
        Qty_Reel = qty_Reel;
    }

    @Override
    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
