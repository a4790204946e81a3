package com.valbetor.lps_asi.ListData;

/**
 * Plain holder for one material row.
 */
public class Material_Lists {
    String Material;

    /**
     * Material is kept exactly as passed, null included, and getMaterial returns it unchanged.
     */
    public Material_Lists(String Material) {
        this.Material = Material;
    }

    public String getMaterial() {
        return Material;
    }
}
