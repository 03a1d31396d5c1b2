/*
 * Lists the five kinds of entry a personal list item can stand for, from withdrawal through to
 * settings.
 */
package com.obmelia.walker.modules.me;

public enum MeDataType {
    WITHDRAW,
    CUSTOMER_SERVICE,
    FEED_BACK,
    DOUBLE_COINS_MODE,
    SETTING
}
