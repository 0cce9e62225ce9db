/*
 * Builds the media-style playback notification for the music browser service, posts it and keeps
 * it in step with the media session. A MediaControllerCompat bound to the service's session token
 * calls back on each metadata or playback-state change, and each callback rebuilds the whole
 * notification through createNotification and reposts it under one fixed id. startForeground and
 * stopForeground move the service into and out of foreground mode with that same notification.
 * Artwork that is not at hand is fetched through Fresco and posted later on the builder kept in
 * mBuilder. The token and controller are replaced when the session is destroyed.
 */
package ru.vellanix.apps.ultima.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.utils.BitmapUtils;
import ru.vellanix.apps.ultima.utils.Compat;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.Utils;

final class MusicNotificationManager {

    /**
     * Every notify, cancel and startForeground call uses this id, so each post replaces the one
     * before it.
     */
    private static final int NOTIFICATION_ID = 123;

    private final MusicBrowserService mService;
    private final Context mContext;
    private final NotificationManagerCompat mNotificationManager;
    private final PendingIntent mPlayPendingIntent;
    private final PendingIntent mPausePendingIntent;
    private final PendingIntent mSkipToNextPendingIntent;
    private final PendingIntent mSkipToPreviousPendingIntent;
    private final PendingIntent mDeleteIntent;
    private final PendingIntent mContentPendingIntent;
    private final PendingIntent mDisplayIntent;

    /**
     * Set only by updateSessionToken, together with mController; while the token is null the
     * controller is null too, and createNotification then returns null.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;

    /**
     * Decoded from the placeholder drawable the first time a notification has no artwork, then
     * reused for later ones.
     */
    private Bitmap mDefaultLargeIcon;

    /**
     * True from a successful startForeground until the next stopForeground; it keeps either
     * transition from running twice.
     */
    private boolean mForeground;

    /**
     * The builder of the notification last posted; null once it is removed. Late artwork is
     * posted only through this builder.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Scratch list for the actions of one notification; createNotification clears it before
     * filling it.
     */
    private static final ArrayList<Action> TEMP_ACTION_ARRAY_LIST = new ArrayList<>();

    /**
     * Accent colour resolved once from the themed context and applied to each notification with
     * setColor.
     */
    private final int mPrimaryColor;

    /**
     * updateSessionToken runs before mContext is assigned; it uses only mService, so this order
     * works. It can throw RemoteException when the controller is created.
     */
    MusicNotificationManager(final MusicBrowserService service, PendingIntent contentPendingIntent) throws RemoteException {
        mService = service;
        updateSessionToken();

        // The theme wrapper is needed so the colorAccent lookup just below resolves against the
        // app theme.
        mContext = new ContextThemeWrapper(service, R.style.MainActivityTheme);

        mPrimaryColor = Compat.getColorFromAttribute(mContext, R.attr.colorAccent);

        createNotificationChannel(mContext);

        mNotificationManager = NotificationManagerCompat.from(mContext);
        // Cancels every notification this app has posted before this manager posts its own.
        mNotificationManager.cancelAll();
        // Each media-button PendingIntent targets MediaButtonReceiver, which hands the chosen
        // action to the session as a media key event.
        ComponentName component =  new ComponentName(mService, MediaButtonReceiver.class);
        mPlayPendingIntent =   MediaButtonReceiver.buildMediaButtonPendingIntent(mService, component, PlaybackStateCompat.ACTION_PLAY);
        mPausePendingIntent =  MediaButtonReceiver.buildMediaButtonPendingIntent(mService, component, PlaybackStateCompat.ACTION_PAUSE);
        mSkipToNextPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(mService, component, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        mSkipToPreviousPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(mService, component, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        // The stop intent serves three roles: the swipe-away delete intent, the style's cancel
        // button and the value matched in the action loop.
        mDeleteIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(mService, component, PlaybackStateCompat.ACTION_STOP);
        mContentPendingIntent = contentPendingIntent;

        mDisplayIntent = null;
    }

    /**
     * Does nothing if already in foreground, or if createNotification returns null because there
     * is no session or playback state is NONE. It posts the notification first, then passes the
     * same object to the service.
     */
    void startForeground() {
        if (!mForeground)  {
            Notification notification = createNotification();
            if (notification != null) {
                mForeground = true;

                mNotificationManager.notify(NOTIFICATION_ID, notification);
                mService.startForeground(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * The foreground flag is cleared only if it was set, but removal runs either way, so a
     * notification posted by the callbacks outside foreground is cancelled too. Clearing mBuilder
     * makes any pending artwork fetch drop its result.
     */
    void stopForeground(boolean removeNotification) {
        if (mForeground) {
            mForeground = false;
            mService.stopForeground(removeNotification);
        }
        if (removeNotification) {
            mBuilder = null;
            try {
                // Failures while cancelling are logged and not rethrown, so stopping the service
                // goes on.
                mNotificationManager.cancel(NOTIFICATION_ID);
            } catch (Throwable e) {
                SafeLog.log(e);
            }
        }
    }

    /**
     * Returns null when there is no token or controller, no playback state, or state NONE.
     * Otherwise it makes a new builder, records it in mBuilder, picks a large icon, adds the
     * buttons the session allows and builds.
     */
    private Notification createNotification() {
        if (mSessionToken == null || mController == null || mController.getPlaybackState() == null
                || mController.getPlaybackState().getState() == PlaybackStateCompat.STATE_NONE) {
            return null;
        }

        // Track metadata is read only when the PRO version is enabled. Otherwise description stays
        // null, so the notification has no title, no text and no track artwork, only the
        // placeholder icon.
        MediaMetadataCompat metadata = UltimaApplication.getPurchaseController().isPROVersionEnabled()
                ? mController.getMetadata()
                : null;

        MediaDescriptionCompat description = metadata == null ? null : metadata.getDescription();

        PlaybackStateCompat playbackState = mController.getPlaybackState();

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL);
        // Stored before any fetch starts, so a subscriber made in this call compares against this
        // builder and loses once a later build or a removal replaces it.
        mBuilder = builder;
        Bitmap largeIcon = null;
        // Artwork is looked up in this order: the album-art bitmap, then the general art bitmap,
        // then the icon URI in Fresco's cache, then an async fetch. During the fetch this post
        // shows the placeholder.
        if (description != null) {
            largeIcon = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            if (largeIcon == null) {
                largeIcon = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            }

            if (largeIcon == null && description.getIconUri() != null) {
                final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(description.getIconUri()).build();
                largeIcon = BitmapUtils.getBitmapFromCache(request);
                if (largeIcon == null) {
                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);
                    // The subscriber holds this same builder and reposts it once the bitmap
                    // arrives, unless a later notification or a removal replaced it.
                    dataSource.subscribe(createSubscriber(builder, description.getIconUri(), dataSource), UiThreadImmediateExecutorService.getInstance());
                }
            }
        }

        if (largeIcon == null) {
            if (mDefaultLargeIcon == null ) {
                mDefaultLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_notification_placeholder);
            }
            largeIcon = mDefaultLargeIcon;
        }
        int playPauseActionIndex = -1;
        int closeActionIndex = -1;

        TEMP_ACTION_ARRAY_LIST.clear();
        TEMP_ACTION_ARRAY_LIST.ensureCapacity(3);

        // Buttons are added in fixed order (previous, play or pause, next), each only if the
        // session's action flags allow it. For example, if all three are added while playing, the
        // list is [previous, pause, next].
        final long playbackStateActions = playbackState.getActions();
        if (Utils.hasFlag(playbackStateActions, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)) {
            Action action = new Action(R.drawable.vc_notification_rewind,
                    mContext.getString(R.string.action_skip_to_previous),
                    mSkipToPreviousPendingIntent);
            TEMP_ACTION_ARRAY_LIST.add(action);
        }

        // Only one of pause and play is offered: pause while the state counts as playing, play
        // otherwise.
        if (ControllerUtility.isPlayingState(playbackState)) {
            if (Utils.hasFlag(playbackStateActions, PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE)) {
                Action action = new Action(R.drawable.vc_notification_pause,
                        mContext.getString(R.string.action_pause),
                        mPausePendingIntent);
                TEMP_ACTION_ARRAY_LIST.add(action);
            }
        } else {
            if (Utils.hasFlag(playbackStateActions, PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE)) {
                Action action = new Action(R.drawable.vc_notification_play,
                        mContext.getString(R.string.action_play),
                        mPlayPendingIntent);
                TEMP_ACTION_ARRAY_LIST.add(action);
            }
        }

        if (Utils.hasFlag(playbackStateActions, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) {
            Action action = new Action(R.drawable.vc_notification_forward,
                    mContext.getString(R.string.action_skip_to_next),
                    mSkipToNextPendingIntent);
            TEMP_ACTION_ARRAY_LIST.add(action);
        }

        // The play/pause button is found by comparing PendingIntent references with the stored
        // ones; in the three-button example playPauseActionIndex becomes 1.
        for (int i = 0, l = TEMP_ACTION_ARRAY_LIST.size(); i < l; i++) {
            final Action action = TEMP_ACTION_ARRAY_LIST.get(i);
            if (action.getActionIntent() == mPlayPendingIntent ||
                    action.getActionIntent() == mPausePendingIntent) {
                playPauseActionIndex = i;
            } else if (action.getActionIntent() == mDeleteIntent) {
                closeActionIndex = i;
            }
            builder.addAction(action);
        }

        // Without a description, title and text stay unset.
        if (description != null) {
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle());
        }

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(getActionsInCompactView(playPauseActionIndex, closeActionIndex))
                .setMediaSession(mSessionToken)
                .setCancelButtonIntent(mDeleteIntent).setShowCancelButton(true);


        // The notification is ongoing only while playing, so when paused the user can swipe it
        // away, which sends the stop intent. The same large icon also serves as the wearable
        // background. Sound and vibration are set to null.
        return builder.setStyle(style)
                .extend(new NotificationCompat.WearableExtender()
                        .setDisplayIntent(mDisplayIntent)
                        .setBackground(largeIcon)
                        .setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_FULL_SCREEN)
                )
                .setColor(mPrimaryColor)
                .setDeleteIntent(mDeleteIntent)
                .setSmallIcon(R.drawable.vc_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(mContentPendingIntent)
                .setOngoing(ControllerUtility.isPlayingState(playbackState.getState()))
                .setLargeIcon(largeIcon)
                .setColorized(true)
                .setSound(null)
                .setVibrate(null)
                .build();
    }

    /**
     * Only on Android O and later, and only if the channel does not exist yet. Android keeps the
     * settings of a channel that already exists, so changes here do not reach channels already on
     * a device.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null
                    && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL,
                                context.getString(R.string.notification_channel_playback_control_title),
                                NotificationManager.IMPORTANCE_LOW);

                // Configure the notification channel.
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setBypassDnd(true);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Shared by channel creation and by every builder, so posts always go to the low-importance
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL = "playback_control";

    /**
     * Reposts the notification with the fetched bitmap only if its builder is still the last one
     * posted and the current track's icon URI still matches. This stops late artwork from an
     * earlier track or state replacing the current one, or bringing back a removed notification.
     * Intermediate results are ignored until the source has finished.
     */
    private BaseBitmapDataSubscriber createSubscriber(final NotificationCompat.Builder builder, final Uri uri, final DataSource source) {
        return new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
             // Intermediate results are skipped and the source stays open until it has finished.
             if (!source.isFinished()) {
                    return;
                }
                source.close();
                // The bitmap is posted only if the builder is still the current one and metadata
                // is still available; the URI check below then guards against a track change.
                if (bitmap != null && builder == mBuilder && mController != null && mController.getMetadata() != null) {
                    MediaDescriptionCompat description = mController.getMetadata().getDescription();
                    if (Utils.equalsObjects(uri, description.getIconUri())) {
                        Notification notification = builder.setLargeIcon(Bitmap.createBitmap(bitmap)).build();
                        mNotificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                // On failure the source is closed and the notification keeps whatever icon it was
                // posted with.
                source.close();

            }
        };
    }
    // Returns the indexes of the actions to show in the compact view of the notification.
    private static int[] getActionsInCompactView(int playPauseActionIndex, int closeActionIndex) {
        // For example, play/pause at index 1 and close at -1 give {1}; both at -1 give null.
        if (playPauseActionIndex != -1 && closeActionIndex != -1) {
            // Shows Close and Play/Pause only when both indexes are existing.
            return toArray(playPauseActionIndex, closeActionIndex);
        }
        if (playPauseActionIndex != -1) {
            // Play/Pause only
            return toArray(playPauseActionIndex);
        }
        if (closeActionIndex != -1) {
            // Close only
            return toArray(closeActionIndex);
        }
        // Couldn't find anything else we can show.
        return null;
    }

    /**
     * Returns the array that Java builds for the varargs call.
     */
    private static int[] toArray(int... values) {
        return values;
    }

    /**
     * Metadata and playback-state changes both rebuild the whole notification. A null result, for
     * example when the state is NONE, leaves the posted notification unchanged.
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                SafeLog.log(e);
            }
        }
    };

    /**
     * Acts only when the service's token differs from the stored one. It unregisters the callback
     * from the old controller before dropping it, so the old session no longer triggers rebuilds,
     * and then registers on a controller for the new token, if there is one.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mService.getSessionToken();
        if (!Utils.equalsObjects(freshToken, mSessionToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCallback);
                mController = null;
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mService, mSessionToken);
                mController.registerCallback(mCallback);
            }
        }
    }
}
