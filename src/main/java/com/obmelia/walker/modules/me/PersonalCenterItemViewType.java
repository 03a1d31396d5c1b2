/*
 * Two view types, CUSTOM and BUTTON, with ordinals 0 and 1 in declaration order.
 */
package com.obmelia.walker.modules.me;

public enum PersonalCenterItemViewType {
    CUSTOM,
    BUTTON
}
