/*
 * Holds one rank card row of five strings; RankCard_Adapter reads its lot, quantity and balance
 * getters to fill a list row.
 */
package com.valbetor.lps_asi.ListData;

public class RankCard_Lists {
    String RankCard;
    String LotNo;
    String Qty_Used;
    String Qty_RankCard;
    /**
     * The balance is stored as given and is not derived from the two quantities above, so callers
     * must keep the three consistent.
     */
    String Balance_RankCard;

    /**
     * Takes five positional strings, so argument order must follow the field list.
     */
    public RankCard_Lists(String RankCard, String LotNo, String Qty_Used, String Qty_RankCard, String Balance_RankCard) {
        this.RankCard = RankCard;
        this.LotNo = LotNo;
        this.Qty_Used = Qty_Used;
        this.Qty_RankCard = Qty_RankCard;
        this.Balance_RankCard = Balance_RankCard;
    }

    public String getRankCard() {
        return RankCard;
    }

    public void setRankCard(String rankCard) {
        RankCard = rankCard;
    }

    public String getLotNo() {
        return LotNo;
    }

    public void setLotNo(String lotNo) {
        LotNo = lotNo;
    }

    public String getQty_Used() {
        return Qty_Used;
    }

    public void setQty_Used(String qty_Used) {
        Qty_Used = qty_Used;
    }

    public String getQty_RankCard() {
        return Qty_RankCard;
    }

    public void setQty_RankCard(String qty_RankCard) {
        Qty_RankCard = qty_RankCard;
    }

    public String getBalance_RankCard() {
        return Balance_RankCard;
    }

    public void setBalance_RankCard(String balance_RankCard) {
        Balance_RankCard = balance_RankCard;
    }
}
