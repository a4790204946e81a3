/*
 * Holds one user record of five strings, with the Thai and English names kept separately, each
 * exposed through a getter and setter.
 */
package com.valbetor.lps_asi.ListData;

public class User_Lists {
    String Code;
    String NameThai;
    String NameEng;
    /**
     * Role is stored as free text; nothing here checks it against a fixed set.
     */
    String Role;
    String Type;

    /**
     * Arguments are taken by position, so callers must pass the Thai name before the English one.
     */
    public User_Lists(String Code, String NameThai, String NameEng, String Role, String Type) {
        this.Code = Code;
        this.NameThai = NameThai;
        this.NameEng = NameEng;
        this.Role = Role;
        this.Type = Type;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getNameThai() {
        return NameThai;
    }

    public void setNameThai(String nameThai) {
        NameThai = nameThai;
    }

    public String getNameEng() {
        return NameEng;
    }

    public void setNameEng(String nameEng) {
        NameEng = nameEng;
    }

    public String getRole() {
        return Role;
    }

    public void setRole(String role) {
        Role = role;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
