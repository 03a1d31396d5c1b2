// Stand-in for the channel reader library (com.leon.channel.helper, not served): this build carries no
// channel, so it finds none and the app's own fallback "000" holds.
package com.leon.channel.helper;

import android.content.Context;

public final class ChannelReaderUtil {
    public static String getChannel(Context context) {
        return null;
    }
}
