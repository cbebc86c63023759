/*
 * Three pager tabs with display captions; toString returns the caption, and there is no reverse
 * lookup.
 */
package com.talsanor.naga303.enumCol;

public enum ViewPagerTitle {
    PREDICTION("Prediksi"),
    RESULT("Hasil Keluaran"),
    PROMOTION("Promo & Pesan");

    private final String text;

    private ViewPagerTitle(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
