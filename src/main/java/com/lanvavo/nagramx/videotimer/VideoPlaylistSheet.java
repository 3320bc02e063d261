/*
 * The queue sheet of the listen page: a host BottomSheet that lists the chat's videos that the
 * agent holds, each with its thumbnail (VideoThumbnailLoader) and title, the current one marked.
 * Choosing an item plays it and closes the sheet; scrolling to the end loads the next page of the
 * chat's shared media, and the list follows the agent's queue while the sheet is open.
 */
package com.lanvavo.nagramx.videotimer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

final class VideoPlaylistSheet {
    private static final int THUMBNAIL_DP = 56;

    private final HostProfile host;
    private final HostTheme theme;
    private final HostStrings strings;
    private final HostBridge.Logger logger;
    private final VideoThumbnailLoader thumbnails;
    private WeakReference<Context> coverContext = new WeakReference<>(null);

    VideoPlaylistSheet(HostProfile host, HostTheme theme, HostStrings strings, HostBridge.Logger logger) {
        this.host = host;
        this.theme = theme;
        this.strings = strings;
        this.logger = logger;
        thumbnails = new VideoThumbnailLoader(host, logger);
    }

    /** A host BackupImageView with the given corner radius, or a plain ImageView without one. */
    View createThumbnail(Activity activity, int radiusDp) {
        Object view = host.bridge.newInstance(NagramDexProfile.KEY_BIV, activity);
        if (!(view instanceof View)) return new ImageView(activity);
        host.bridge.invokeAdaptive(view, "setRoundRadius", theme.dp(activity, radiusDp));
        return (View) view;
    }

    /** Remembers the cover's context, so preloadCover can bind neighbours in it. */
    void prepareCover(View cover) {
        coverContext = new WeakReference<>(cover.getContext());
    }

    /** Binds the cover of a neighbouring item off screen, so the host's image cache holds it. */
    void preloadCover(Object message) {
        Context context = coverContext.get();
        if (message == null || !(context instanceof Activity)) return;
        View view = createThumbnail((Activity) context, 12);
        bindThumbnail(view, message, true, new ThumbnailLoadingDrawable(view, 0, 28, host.bridge));
    }

    boolean bindThumbnail(View view, Object message, boolean cover, ThumbnailLoadingDrawable placeholder) {
        if (view == null || message == null) return false;
        return thumbnails.bind(view, message, cover, placeholder);
    }

    /** The caption, else the message text, else the file name, else a numbered video title. */
    String title(Activity activity, Object message) {
        for (String name : new String[] {"caption", "messageText"}) {
            Object text = host.bridge.getField(message, name);
            if (text instanceof CharSequence && !TextUtils.isEmpty((CharSequence) text)) return text.toString();
        }
        Object document = host.bridge.invoke(message, host.message.getDocument);
        Object file = document == null ? null
                : host.bridge.invokeStatic(host.fileLoaderClass, "getDocumentFileName", document);
        if (file instanceof String && !((String) file).isEmpty()) return (String) file;
        return strings.get(activity, "ListenVideo") + " #" + host.messageIdOf(message);
    }

    /** Opens the sheet over the agent's queue; returns whether it was shown. */
    boolean show(Activity activity, ListenVideoAgent agent) {
        Object sheet = VideoSleepTimerSheet.newBottomSheet(host.bridge,
                host.bridge.loadClass(NagramDexProfile.KEY_BS), activity, false, null);
        if (!(sheet instanceof Dialog)) {
            logger.log("Video queue sheet unavailable: host BottomSheet missing", null);
            return false;
        }
        Dialog dialog = (Dialog) sheet;
        int background = theme.activeColor("dialogBackground");
        host.bridge.invokeNamed(dialog, "setBackgroundColor", background);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = HostTheme.pullDownScrollView(activity);
        scroll.addView(list);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView header = label(activity, strings.get(activity, "VideoPlaylist"), theme.activeColor("dialogTextBlack"));
        header.setTypeface(theme.bold());
        header.setPadding(theme.dp(activity, 21), theme.dp(activity, 12), theme.dp(activity, 21), theme.dp(activity, 8));
        body.addView(header);
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Runnable rebuild = () -> fill(activity, agent, dialog, list);
        agent.addQueueChangedListener(rebuild);
        dialog.setOnDismissListener(ignored -> agent.removeQueueChangedListener(rebuild));
        // Reaching the end of the list asks the agent for the next page of shared media.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (!scroll.canScrollVertically(1) && agent.canLoadMore() && !agent.isLoadingMedia()) {
                agent.loadMore(changed -> { });
            }
        });
        fill(activity, agent, dialog, list);
        if (!VideoSleepTimerSheet.attachBottomSheetContent(host.bridge, dialog, body)) {
            agent.removeQueueChangedListener(rebuild);
            logger.log("Video queue sheet unavailable: host setCustomView missing", null);
            return false;
        }
        dialog.show();
        return true;
    }

    private void fill(Activity activity, ListenVideoAgent agent, Dialog dialog, LinearLayout list) {
        list.removeAllViews();
        int text = theme.activeColor("dialogTextBlack");
        int accent = theme.accentColor(theme.activeColor("dialogBackground"));
        Object current = agent.current();
        List<Object> queue = agent.queue();
        for (Object message : queue) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(theme.dp(activity, 16), theme.dp(activity, 6), theme.dp(activity, 16), theme.dp(activity, 6));
            View thumbnail = createThumbnail(activity, 6);
            ThumbnailLoadingDrawable loading = new ThumbnailLoadingDrawable(thumbnail, text, 18, host.bridge);
            loading.setLoading(bindThumbnail(thumbnail, message, false, loading));
            int side = theme.dp(activity, THUMBNAIL_DP);
            row.addView(thumbnail, new LinearLayout.LayoutParams(side, side));
            TextView title = label(activity, title(activity, message), agent.sameMessage(message, current) ? accent : text);
            title.setPadding(theme.dp(activity, 12), 0, 0, 0);
            row.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            row.setOnClickListener(view -> {
                HostTheme.tapHaptic(view);
                if (agent.select(message)) {
                    dialog.dismiss();
                } else {
                    Toast.makeText(activity, strings.get(activity, "VideoPlaylistOpenFailed"),
                            Toast.LENGTH_SHORT).show();
                }
            });
            list.addView(row);
        }
    }

    private static TextView label(Activity activity, String value, int color) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }
}
