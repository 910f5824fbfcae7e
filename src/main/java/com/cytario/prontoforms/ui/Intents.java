package com.cytario.prontoforms.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for intents: open a URI in the app that handles it, read the URIs an activity
 * result returned.
 */
public final class Intents {

    private Intents() {
    }

    /**
     * Opens the URI (e.g. an inter-app callback) with ACTION_VIEW. From a non-activity context the
     * activity is started in a new task. Nothing happens when no app handles it.
     */
    public static void launchUri(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.log(Intents.class, Level.WARN, "No activity to open " + uri, e);
        }
    }

    /**
     * The URIs of a picker result: every item of the clip data (multiple selection), else the data
     * URI. Empty when the result holds none.
     */
    public static Uri[] extractUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        return uris.toArray(new Uri[uris.size()]);
    }
}
