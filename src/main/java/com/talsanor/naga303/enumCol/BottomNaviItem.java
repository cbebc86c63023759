/*
 * Fixed set of bottom navigation items, each tied to a lowercase text key. toString returns the
 * key, and fromString maps a key back to its constant.
 */
package com.talsanor.naga303.enumCol;

public enum BottomNaviItem {
    HOME("home"),
    WITHDRAW("withdraw"),
    DEPOSIT("deposit"),
    PROMO("promotion"),
    HISTORY("history"),
    REFERRAL("referral"),
    TRANSACTION("transaksi"),
    INVOICE("invoice"),
    MEMO("memo"),
    PRIZE("hadiah"),
    TUTORIAL("tutorial"),
    VIP("vip"),
    NEWS("berita"),
    SUPPORT("support"),
    CHANGE_PASS("password"),
    EMPTY("");

    private final String text;

    private BottomNaviItem(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Scans constants in declaration order, ignoring case, so "HOME" gives HOME and "" gives
     * EMPTY; unknown or null text throws IllegalArgumentException.
     */
    public static BottomNaviItem fromString(String text) {
        for (BottomNaviItem item : BottomNaviItem.values()) {
            if (item.text.equalsIgnoreCase(text)) {
                return item;
            }
        }
        throw new IllegalArgumentException("There is no value in Enum");
    }
}
