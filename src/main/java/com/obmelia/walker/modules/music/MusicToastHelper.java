/*
 * Shows a long toast centred on the screen, built from a custom layout, with the given description
 * written into the layout's desc2 text view before it is shown.
 */
package com.obmelia.walker.modules.music;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.walker.R;

public final class MusicToastHelper {
    public static final MusicToastHelper INSTANCE = new MusicToastHelper();

    public final void showMusicWatchVideoSuccessText(String desc, Context context) {
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);

        // The view is inflated with no parent, so it is handed to the toast as a standalone view.
        // If desc2 is not in this layout, findViewById returns null and the setText call below
        // throws.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_music_watch_video_success, null);
        TextView descTextView = view.findViewById(R.id.desc2);
        descTextView.setText(desc);

        toast.setView(view);

        toast.show();
    }
}
