/*
 * Holds one item record as seven strings. They are set through the constructor and read or
 * replaced through plain getters and setters; no field is parsed or checked.
 */
package com.valbetor.lps_asi.ListData;

public class Item_Lists {
    String ICS_Code;
    String Product_Name;
    String Rank;
    String Digit;
    String Customer_Reference;
    /**
     * Quantities stay as text, so callers must convert them before doing any arithmetic.
     */
    String Qty_Reel;
    String Type;



    /**
     * All seven arguments are strings taken by position, so swapping two in a call still compiles
     * and silently stores values under the wrong fields.
     */
    public Item_Lists(String ICS_Code, String Product_Name, String Rank, String Digit, String Customer_Reference,String Qty_Reel,String Type) {
        this.ICS_Code = ICS_Code;
        this.Product_Name = Product_Name;
        this.Rank = Rank;
        this.Digit = Digit;
        this.Customer_Reference = Customer_Reference;
        this.Qty_Reel = Qty_Reel;
        this.Type = Type;
    }

    public String getICS_Code() {
        return ICS_Code;
    }

    public void setICS_Code(String ICS_Code) {
        this.ICS_Code = ICS_Code;
    }

    public String getProduct_Name() {
        return Product_Name;
    }

    /**
     * The parameter differs from the field only by case, so the bare assignment reaches the field
     * without needing this.
     */
    public void setProduct_Name(String product_Name) {
        Product_Name = product_Name;
    }

    public String getRank() {
        return Rank;
    }

    public void setRank(String rank) {
        Rank = rank;
    }

    public String getDigit() {
        return Digit;
    }

    public void setDigit(String digit) {
        Digit = digit;
    }

    public String getCustomer_Reference() {
        return Customer_Reference;
    }

    public void setCustomer_Reference(String customer_Reference) {
        Customer_Reference = customer_Reference;
    }

    public String getQty_Reel() {
        return Qty_Reel;
    }

    public void setQty_Reel(String qty_Reel) {
        Qty_Reel = qty_Reel;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
