/*
 * Four plain bottom navigation positions, carrying no data.
 */
package com.talsanor.naga303.enumCol;

public enum BottomNaviKey {
    BOTTOM_ONE,
    BOTTOM_TWO,
    BOTTOM_THREE,
    BOTTOM_FOUR
}
