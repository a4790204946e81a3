/*
 * Base for model spinner items whose subclasses supply six string values; two items are equal when
 * their getICS_Code values match, whatever the other values are.
 */
package com.valbetor.lps_asi.lib;

import androidx.annotation.Nullable;

public abstract class SpinObjectModel {
    public abstract String getICS_Code();

    public abstract String getName();

    public abstract String getQty_Reel();

    public abstract String getCustomer();

    public abstract String getRank();

    public abstract String getType();

    @Override
    public boolean equals(@Nullable Object obj) {
        SpinObjectModel another = (SpinObjectModel) obj;
        return (another.getICS_Code().equals(this.getICS_Code()));

    }
}
