/*
 * Names five label kinds as constants of the nested TYPE enum.
 */
package com.valbetor.lps_asi.lib;

public class LabelType {
    public enum TYPE {Taping_Label , Balance_Label , ChangeModel_Label ,Defective_Label ,Expired_Label}
}
