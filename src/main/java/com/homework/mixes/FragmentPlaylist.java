/*
 * Runs the album list screen. It shows the albums of the MusicLibrary singleton in a list with a
 * header and footer, and switches between that list, a properties panel and a paged guide with
 * show and hide animations. User choices go to ServicePlayer as start-service intents through
 * sendCommandToService. The service answers with album-get and album-set broadcasts, which reach
 * the receiver registered from onStart to onStop; the receiver updates albumKey and redraws the
 * rows. The library reports changes through onUpdate, and this fragment is subscribed to it from
 * onCreate to onDestroy. Flags such as isActivityCreates, isPlaylistShown, isGuideShown,
 * isExternalAction and itemDeletingPosition are shared by the lifecycle methods, animation
 * listeners and click handlers. Default shared preferences keep the guide marker, the note marker
 * and the media count between runs.
 */
package com.homework.mixes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.homework.musiclib.MusicAlbum;
import com.homework.musiclib.MusicLibrary;
import com.homework.widgets.FadeUpAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class FragmentPlaylist
        extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, MusicLibrary.MusicLibraryCallbacks {
    /* Logging */
    private final String TAG = getClass().toString();

    /* Prefs for displaying fish */
    private static final String PLAYLIST_PREFS_FISH_NOTE = "prefs.fishnote.playlist";
    /**
     * Saved under the note key once the user acts on the note; showFish compares the saved value
     * with this constant, so the note comes back only when the constant differs from what a
     * previous run stored.
     */
    private static final String PLAYLIST_PREFS_FISH_NOTE_ID = "prefs.fishnote.playlist.id.001";
    /**
     * Set when the note's show animation ends; within this fragment instance it stops showFish and
     * the delayed task in showPlaylist from playing the note again, while stopFish covers later
     * runs.
     */
    private boolean isFishShown = false;

    /* Permissions */
    private static final int PERMISSIONS_REQUEST_WRITE_EXT_STORAGE = 251;

    /* App context */
    private Context context;

    /* Views */
    private LinearLayout layoutAlbums;
    /**
     * Properties panel behind the list and guide; it is made visible when either of them starts
     * its hide animation and set to GONE when either finishes its show animation.
     */
    private LinearLayout layoutProps;
    private LinearLayout layoutGuide;
    /**
     * Row 0 of this list is the header view, so a list position is always the adapter index plus
     * one, and every handler converts between the two.
     */
    private ListView listAlbums;
    private ListMixesAdapter adapterMixes;
    private ViewPager pagerGuide;
    private AdapterPagerGuide adapterPagerGuide;
    /**
     * Takes the list's place when onUpdate finds the library holds no albums.
     */
    private RelativeLayout layoutNoMusic;
    private Button btnGuideNav;
    private ImageButton btnHomepage;
    private Button btnAbout;
    /**
     * Shows the library size and the free space, starts a MediaStore rescan when tapped, and gets
     * a background chosen from the free space by setPropSizesColor.
     */
    private Button btnSizes;
    private ImageButton btnShare;
    private ImageButton btnRate;
    private ImageButton btnWhatsnew;
    private ImageButton btnAdAmby;
    private ImageButton btnNoTracksHome;
    /**
     * Tapping this note is handled like the rate button: the note is marked as seen and the store
     * page opens.
     */
    private TextView propNote;
    private static final String PLAYLIST_PREFS_WHATSNEW = "prefs.whatsnew.playlist";
    /**
     * whatsNew compares the stored value with this marker; when the marker differs from a value
     * saved earlier, the guide opens once more at its changelog page.
     */
    private static final String PLAYLIST_PREFS_WHATSNEW_ID = "prefs.whatsnew.playlist.id.005";

    /* Interactions */
    FragmentPlaylistCallbacks fragmentPlaylistCallbacks;
    /* Animation */
    private Animation animItemHide;
    /**
     * Row view captured when a delete starts; the hide and collapse animations and the final
     * removal all act on this view.
     */
    private View viewItem;

    /* Selected album position */
    private int albumContextMenuIndex = -1;
    /* Set when leaving to an external activity */
    private Boolean isExternalAction = false;
    /* Animations */
    private int itemDeletingPosition = -1;
    View.OnTouchListener gestureListener;
    /* Guide */
    private Boolean isBannerShown = false;

    /**
     * Preference key for the MediaStore audio count saved as a baseline; scanMediaStoreAudio
     * rebuilds the library only when the live count differs from the saved one.
     */
    public static final String PLAYLIST_PREFS_MEDIASTORE_AUDIO_SIZE = "prefs.mediastore.audio.size";

    /**
     * Implemented by the host activity. onPlayerEnabled follows whether the service reports a
     * current album, onAlbumSet follows a successful album change, and onGuideShown is called when
     * each guide animation ends.
     */
    public interface FragmentPlaylistCallbacks {
        void onPlayerEnabled(boolean isEnabled);
        void onAlbumSet();
        void onGuideShown(boolean isShown);
    }

    /**
     * The host activity is cast to the callback interface; if the cast fails, the error is logged
     * instead of thrown and fragmentPlaylistCallbacks is left unset.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            fragmentPlaylistCallbacks = (FragmentPlaylistCallbacks) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Activity must implement FragmentPlaylistCallbacks");
        }
    }

    /**
     * The application context is kept rather than the activity and used for preferences, inflation
     * and library calls; the library listener added here is paired with the removal in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        context = getActivity().getApplicationContext();
        MusicLibrary.getInstance(context).addListener(this);
    }

    /**
     * Every button is wired to this class's onClick. The list starts with an empty adapter and is
     * filled later by refreshList, either when the service answers the first album-get or when the
     * library reports an update.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        btnSizes = rootView.findViewById(R.id.btnPropsSizes);
        btnSizes.setOnClickListener(this);

        btnHomepage = rootView.findViewById(R.id.btnPropsHomepage);
        btnHomepage.setOnClickListener(this);

        btnRate = rootView.findViewById(R.id.btnPropsRate);
        btnRate.setOnClickListener(this);

        btnShare = rootView.findViewById(R.id.btnPropsShare);
        btnShare.setOnClickListener(this);

        btnAbout = rootView.findViewById(R.id.btnPropsAbout);
        btnAbout.setOnClickListener(this);

        btnWhatsnew = rootView.findViewById(R.id.btnPropsWhatsnew);
        btnWhatsnew.setOnClickListener(this);

        btnAdAmby = rootView.findViewById(R.id.btnAdAmby);
        btnAdAmby.setOnClickListener(this);

        btnNoTracksHome = rootView.findViewById(R.id.btnNoTracksHome);
        btnNoTracksHome.setOnClickListener(this);

        layoutAlbums = rootView.findViewById(R.id.layoutAlbums);

        layoutGuide = rootView.findViewById(R.id.layoutGuide);
        layoutGuide.setOnClickListener(this);

        layoutProps = rootView.findViewById(R.id.layoutProps);
        layoutProps.setOnClickListener(this);

        layoutNoMusic = rootView.findViewById(R.id.layoutNoMusic);
        layoutNoMusic.setOnClickListener(this);

        propNote = rootView.findViewById(R.id.textPropsFishNote);
        propNote.setOnClickListener(this);

        listAlbums = rootView.findViewById(R.id.listAlbums);

        /* Make a list header and footer */
        View viewHeader = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.playlist_header,
                listAlbums,
                false);
        // Header and footer are inflated with the list as parent only to get its layout params;
        // they are attached by addHeaderView and addFooterView below.
        View viewFooter = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.playlist_footer,
                listAlbums,
                false);
        // Passing false for isSelectable makes the header and footer unclickable, but they still
        // take positions, which is why every handler subtracts one for the header.
        listAlbums.addHeaderView(viewHeader, null, false);
        listAlbums.addFooterView(viewFooter, null, false);

        // The resource id is handed to ArrayAdapter only; getView inflates its own layouts and
        // never calls the superclass, so this layout is not drawn by the adapter.
        adapterMixes = new ListMixesAdapter(context, R.layout.playlist_item_empty, new ArrayList<>());
        listAlbums.setAdapter(adapterMixes);
        listAlbums.setOnItemClickListener(this);
        listAlbums.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        /* Get data for properties button, size of audio tracks and free space */
        getPropReady();

        /* Store mediastore audio entries count */
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Saves the current MediaStore audio count as a baseline each time the view is built, so a
        // later tap on the sizes button rebuilds only if the count changed after this point.
        SharedPreferences.Editor ed = pref.edit();
        ed.putLong(PLAYLIST_PREFS_MEDIASTORE_AUDIO_SIZE, MusicLibrary.getMediaStoreAudioSize());
        ed.commit();

        /* Register context menu for albums list */
        registerForContextMenu(listAlbums);

        /* Guide initialization */
        adapterPagerGuide = new AdapterPagerGuide(context);
        pagerGuide = rootView.findViewById(R.id.pagerGuide);
        pagerGuide.setAdapter(adapterPagerGuide);
        pagerGuide.setOverScrollMode(View.OVER_SCROLL_NEVER);

        btnGuideNav = rootView.findViewById(R.id.btnGuideNav);
        btnGuideNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below the last page the button moves one page forward with a smooth scroll; on
                // the last page it closes the guide, starting the guide's hide now and the list's
                // show after 350 + 100 = 450 ms. Example with four pages: indexes 0 to 2 advance,
                // index 3 closes.
                if (pagerGuide.getCurrentItem() < pagerGuide.getAdapter().getCount() - 1) {
                    pagerGuide.setCurrentItem(pagerGuide.getCurrentItem() + 1, true);
                }
                else {
                    showPlaylist(true, 350+100);
                    showGuide(false, 0);
                }

            }
        });

        // Keeps the button label in step with the page, swipes included: every page before the
        // last reads next, and the last reads close.
        pagerGuide.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                if (position < pagerGuide.getAdapter().getCount() - 1) {
                    btnGuideNav.setText(getResources().getString(R.string.guide_btn_next));
                } else {
                    btnGuideNav.setText(getResources().getString(R.string.guide_btn_close));
                }

            }
        });

        return rootView;
    }

    /**
     * Builds the long-press menu for one album. The adapter index is the list position minus one
     * because of the header, so a long press on the first album gives position 1 and index 0.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        inflater.inflate(R.menu.album, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo ;
        int albumIndex = info.position - 1;

        MusicAlbum album = adapterMixes.getItem(albumIndex);

        /* Don't allow to remove Favorites */
        boolean isAlbumFavorites = album.getData().Key.equalsIgnoreCase(
                MusicLibrary.ALBUM_FAV_TRACKS_KEY);
        // The Favorites album can't be deleted; it offers a clear-favorites entry instead, and
        // every other album gets delete only.
        menu.findItem(R.id.itemAlbumDelete).setVisible(!isAlbumFavorites);
        menu.findItem(R.id.itemAlbumFavRemove).setVisible(isAlbumFavorites);

        /* Update item's data from the speech recognizer preferences */
        menu.findItem(R.id.itemAlbumIsPodcast).setChecked(album.isPodcast);

        /* Only show "pin to top" or "unpin" option, but not both */
        if (MusicLibrary.getInstance(context).getPrefsAlbumPinned().isPinned(album)) {
            // Pin and unpin are made mutually exclusive from the pinned state stored in the
            // library's preferences.
            menu.findItem(R.id.itemAlbumUnpin).setVisible(true);
            menu.findItem(R.id.itemAlbumPin).setVisible(false);
        }
        else {
            menu.findItem(R.id.itemAlbumUnpin).setVisible(false);
            menu.findItem(R.id.itemAlbumPin).setVisible(true);
        }

        /* Set or clear a cover picture */
        if (!album.isCoverOriginal) {
            // Only albums without an original cover get a cover entry: set when no custom cover is
            // stored, clear when one is. For albums with an original cover, neither entry is made
            // visible here.
            if (!MusicLibrary.getInstance(context).getPrefsAlbumsCovers().hasCoverStored(album)) {
                menu.findItem(R.id.itemAlbumCoverSet).setVisible(true);
            }
            else {
                menu.findItem(R.id.itemAlbumCoverClear).setVisible(true);
            }
        }

    }

    /**
     * Acts on the chosen entry for the album that was long-pressed; the list position from the
     * menu info, minus one for the header, picks the album.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu selections are offered to each fragment of the activity in turn; returning
        // false when this fragment is not the visible one passes the event on.
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;

        /* On a listview with a header and footer we must invert a position */
        MusicAlbum album = adapterMixes.getItem(listPosition - 1);

        switch (item.getItemId()) {

            // Delete is deferred. The list position, header included, goes into
            // itemDeletingPosition and a hide animation plays on the row's info layout. The album
            // is removed only in the animation's end listener, which gives onItemClick a window to
            // call the delete off when the same row is tapped.
            case R.id.itemAlbumDelete:
                /* Store position and view of the item which will be removed and start animation */
                itemDeletingPosition = info.position;
                viewItem = info.targetView;

                /* Animate and delete */
                animItemHide = AnimationUtils.loadAnimation(context, R.anim.playlist_item_delete);
                animItemHide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        /* Do nothing */
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        /* Do nothing */
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // A marker still at zero or above means the delete was not called off; -1
                        // takes the else branch, which only clears the hide animation from the
                        // row.
                        if (itemDeletingPosition >= 0) {
                            /* On a listview with a header and footer we must invert a position */
                            MusicAlbum album = adapterMixes.getItem(itemDeletingPosition - 1);

                            /* Delete album from the library */
                            if (MusicLibrary.getInstance(context).deleteAlbum(album.getData().Key)) {
                                /* Notify the service about changes */
                                if (album.getData().Key.equalsIgnoreCase(albumKey)) {
                                    /* Request path to play a next album */
                                    sendCommandToService(ServicePlayer.CMD_ALBUM_DELETE, new Bundle());

                                    // If the deleted album was the one the service had loaded, the
                                    // service gets the album-delete command and the player
                                    // controls are disabled until a later album reply enables
                                    // them.
                                    fragmentPlaylistCallbacks.onPlayerEnabled(false);
                                }

                                viewItem.setVisibility(View.GONE);
                                // The row is hidden and then collapsed by a 200 ms
                                // FadeUpAnimation; pos is a local copy, so the collapse listener
                                // removes the row this delete started with even if the field
                                // changes meanwhile.
                                int pos = itemDeletingPosition;

                                /* Collapse anim */
                                Animation animCollapse = new FadeUpAnimation(viewItem);
                                animCollapse.setInterpolator(new AccelerateInterpolator());
                                animCollapse.setDuration(200);
                                animCollapse.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        /* Do nothing */
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The adapter entry is removed only after the collapse
                                        // ends, again at pos − 1 to skip the header. The media
                                        // count is saved again so the next rescan compares against
                                        // the library as it stands after the delete.
                                        adapterMixes.remove(adapterMixes.getItem(pos - 1));
                                        adapterMixes.notifyDataSetChanged();

                                        /* Clean up deleting position */
                                        itemDeletingPosition = -1;

                                        /* Store mediastore audio entries count */
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                        SharedPreferences.Editor ed = pref.edit();
                                        ed.putLong(PLAYLIST_PREFS_MEDIASTORE_AUDIO_SIZE,
                                                MusicLibrary.getMediaStoreAudioSize());
                                        ed.commit();

                                        Log.d(TAG, "Album removed, albums count = " +
                                                MusicLibrary.getInstance(context).getAlbumsCount());
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                        /* Do nothing */
                                    }
                                });
                                viewItem.setAnimation(animCollapse);
                                viewItem.startAnimation(animCollapse);

                            }
                            else {
                                // The library refused the delete: the marker is reset, the hide
                                // animation is cleared so the row shows normally again, and a
                                // toast says the album can't be deleted.
                                itemDeletingPosition = -1;
                                viewItem.findViewById(R.id.layoutPlaylistItemInfo).clearAnimation();

                                Toast.makeText(context,
                                        getResources().getString(R.string.playlist_item_cant_delete),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            viewItem.findViewById(R.id.layoutPlaylistItemInfo).clearAnimation();
                        }

                    }
                });
                // The animation runs on the row's info layout, not on the whole row, and that is
                // the child the clearAnimation calls above reset.
                viewItem.findViewById(R.id.layoutPlaylistItemInfo).startAnimation(animItemHide);

                break;
            // Clearing Favorites removes the stored favorite tracks, rebuilds the Favorites album
            // with setFavorites and reloads the list. If Favorites was the current album, the
            // service gets album-set with no key, the same empty request scanMediaStoreAudio uses
            // to reset the current album.
            case R.id.itemAlbumFavRemove:
                /* Clear Favorites playlist */
                MusicLibrary.getInstance(context).getPrefsTracksFavorites().removeAll();
                MusicLibrary.getInstance(context).setFavorites();
                refreshList();

                /* If this playlist current */
                if (albumKey.equalsIgnoreCase(MusicLibrary.ALBUM_FAV_TRACKS_KEY)) {
                    sendCommandToService(ServicePlayer.CMD_ALBUM_SET, new Bundle());
                }
                break;
            // item.isChecked() still holds the state set in onCreateContextMenu from
            // album.isPodcast, so negating it flips the stored flag; an album shown unchecked is
            // stored as a podcast.
            case R.id.itemAlbumIsPodcast:
                MusicLibrary.getInstance(context).getPrefsAlbumsSpeech()
                        .setPodcast(album, !item.isChecked());

                /* Update service equalizer settings if this album is a current, just for case */
                if (album.getData().Key.equalsIgnoreCase(albumKey)) {
                    /* Ask the service to update the equalizer mode */
                    Bundle bundle = new Bundle();
                    // EXTRA_ALBUM_EQ set to true asks the service to re-read the equalizer mode
                    // for the current album after the podcast flag changed.
                    bundle.putBoolean(ServicePlayer.EXTRA_ALBUM_EQ, true);

                    sendCommandToService(ServicePlayer.CMD_EQ, bundle);
                }
                break;

            // Opens the system image picker on external media; the picked image comes back in
            // onActivityResult under RESULT_LOAD_IMAGE.
            case R.id.itemAlbumCoverSet:
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
                // The adapter index is remembered because the picker result arrives in a separate
                // callback without the menu info; onActivityResult reads it back.
                albumContextMenuIndex = listPosition - 1;
                break;
            case R.id.itemAlbumCoverClear:
                MusicLibrary.getInstance(context).clearAlbumCoverCustom(album);
                sendCommandToService(ServicePlayer.CMD_COVER_UPDATE, new Bundle());
                adapterMixes.notifyDataSetChanged();
                // info.position already counts the header, so it is passed to the scroll without
                // an offset.
                listAlbums.smoothScrollToPosition(info.position);
                break;
            // After pinning or unpinning, refreshList reloads the albums from
            // getAlbumsSortedPinned, so the row order reflects the new pin state, and the star in
            // getView follows isPinned.
            case R.id.itemAlbumPin:
                MusicLibrary.getInstance(context).getPrefsAlbumPinned().setPinned(album);
                refreshList();
                /* Analytics */
                AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_PLAYLIST, AppCore.ACTION_PLAYLIST_PINTOTOP);
                break;
            case R.id.itemAlbumUnpin:
                MusicLibrary.getInstance(context).getPrefsAlbumPinned().removePinned(album);
                refreshList();
                /* Analytics */
                AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_PLAYLIST, AppCore.ACTION_PLAYLIST_UNPIN);
                break;

            // Unknown ids go to the superclass; each handled case breaks out to return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // The receiver listens for the two service replies while the fragment is started, and the
        // service is asked to leave foreground mode while the screen is visible; onPause asks it
        // to enter foreground mode again.
        getActivity().registerReceiver(receiverPlayerService, intentfilterPlayerService());

        /* Ask the service to leave foreground mode */
        sendCommandToService(ServicePlayer.CMD_FOREGROUND_CLEAR, new Bundle());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // isPlaylistShown is false while the properties panel or the guide is up. Coming back from
        // an external activity consumes isExternalAction and leaves the panel as it was;
        // otherwise, unless the guide is up, the list is shown again after 350 ms.
        if (!isPlaylistShown) {
            /* Show playlist after returning from an external activity */
            if (isExternalAction) {
                isExternalAction = false;
            } else if (!isGuideShown) {
                showPlaylist(true, 350);
            }
        }

        /* Resume library on every time app returns in the foreground */
        if (MusicLibrary.getInstance(context).isLibraryReady()) {
            // Once the library is ready, each resume asks the service for its current album, and
            // the receiver handles the reply. After the first reply, a list that is still empty is
            // refilled here directly.
            sendCommandToService(ServicePlayer.CMD_ALBUM_GET, new Bundle());
            if (!isActivityCreates && adapterMixes.getCount() == 0)
                refreshList();
        }

        /* Show whatsnew dialog */
        whatsNew();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        sendCommandToService(ServicePlayer.CMD_FOREGROUND_SET, new Bundle());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // unregisterReceiver throws when the receiver is not registered; the exception is printed
        // instead of propagated so onStop completes.
        try {
            getActivity().unregisterReceiver(receiverPlayerService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        MusicLibrary.getInstance(context).removeListener(this);

    }

    /* Broadcast receiver */
    private final BroadcastReceiver receiverPlayerService = new BroadcastReceiver() {
        // Handles both service replies. The album key extra is the service's current album, and an
        // empty string means no album is set.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive, action = " + action);

            String albumKeyCurrent = intent.getStringExtra(ServicePlayer.EXTRA_ALBUM_KEY);

            // An album-get reply enables or disables the player controls by whether a current
            // album key came back.
            if (ServicePlayer.ACTION_ALBUM_GET.equals(action)) {

                /* Service returns with either current album or an empty key */
                fragmentPlaylistCallbacks.onPlayerEnabled(
                        !(albumKeyCurrent.isEmpty() || albumKeyCurrent == null));

                // Only the first album.get after creation stores the key, fills the list and runs
                // the start animation. Later replies move the current-row marker.
                if (isActivityCreates) {
                    // isActivityCreates is true from construction until this first reply. onResume
                    // and onUpdate read it to choose between asking the service and refreshing the
                    // list directly.
                    isActivityCreates = false;

                    /* Update a current album key */
                    albumKey = albumKeyCurrent;

                    /* Display tracks */
                    refreshList();

                    /* Show tracklist */
                    showPlaylistAtStart();
                }
                else {
                    // An album let go may have left the library, as Favorites does with its last track.
                    if (albumKeyCurrent.isEmpty()) refreshList();
                    // An empty key after the start reloads the list first, because the released
                    // album may have left the library; markAlbumCurrent then sets albumKey and
                    // redraws, so only the matching row uses the active layout.
                    markAlbumCurrent(albumKeyCurrent);
                }
            }
            else if (ServicePlayer.ACTION_ALBUM_SET.equals(action)) {
                /* Enable player buttons if album set and disable it otherwise */
                fragmentPlaylistCallbacks.onPlayerEnabled(
                        !albumKeyCurrent.isEmpty());

                // A non-empty key marks the row and has the activity refresh its album art; an
                // empty key means the service couldn't play the chosen album, so the marker is
                // cleared and a toast is shown.
                if (!albumKeyCurrent.isEmpty()) {
                    /* Set current album position */
                    markAlbumCurrent(albumKeyCurrent);

                    /* Need to update an album art */
                    fragmentPlaylistCallbacks.onAlbumSet();
                }
                else {
                    /* Clear current album position */
                    markAlbumCurrent("");

                    Toast.makeText(context,
                            getResources().getString(R.string.playlist_item_cant_play),
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    };

    /* If Activity just was created, app enters foreground during onResume event method */
    private boolean isActivityCreates = true;

    /* Request code for picking a cover image */
    private static final int RESULT_LOAD_IMAGE = 23797;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the cover picker with data is handled. albumContextMenuIndex is
        // the adapter index saved when the picker opened, and the image path comes from
        // AppCore.getFilePathFromUri.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            MusicLibrary.getInstance(context).setAlbumCoverCustom(adapterMixes.getItem(albumContextMenuIndex),
                    AppCore.getFilePathFromUri(data.getData(), context));
            adapterMixes.notifyDataSetChanged();

            if (adapterMixes.getItem(albumContextMenuIndex).getData().Key.equalsIgnoreCase(albumKey)) {
                Log.d(TAG, "Call service to update a cover");
                // For the current album the list scrolls to its row, adding one for the header,
                // and the service is asked to reload the cover it shows.
                listAlbums.smoothScrollToPosition(albumContextMenuIndex + 1);
                sendCommandToService(ServicePlayer.CMD_COVER_UPDATE, new Bundle());
            }
        }

    }

    @Override
    public void onPermissionRequestReadExtStorage() {
    }

    /* Playlist visibility */
    private boolean isPlaylistShown = true;

    /**
     * Reports the state set at the start of the last showPlaylist call, before its animation has
     * finished.
     */
    public boolean isPlaylistShown() { return isPlaylistShown; }

    /* Refresh list after new tracks scan has been completed */
    private void refreshList() {
        // The adapter is cleared and refilled from the library's pinned-first album list, so it
        // holds exactly the library's albums; notifyDataSetChanged redraws the rows.
        adapterMixes.clear();
        adapterMixes.addAll(MusicLibrary.getInstance(context).getAlbumsSortedPinned());
        adapterMixes.notifyDataSetChanged();
    }

    /* Show "fish note" item unless it was already seen */
    private void showFish(boolean isShown) {
        // The note is offered only when asked to show, not yet shown in this instance, and not
        // marked as seen in preferences.
        if (isShown && !isFishShown) {
            /* Check if fish note was already seen */
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String fishNoteId = pref.getString(PLAYLIST_PREFS_FISH_NOTE, "");

            // Both a missing value (empty) and a marker that differs from the current constant let
            // the note show; a stored value equal to the constant, ignoring case, hides it.
            if (fishNoteId.isEmpty() || !fishNoteId.equalsIgnoreCase(PLAYLIST_PREFS_FISH_NOTE_ID)) {
                /* Show fish note assync to count slide up time */
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.playlist_show_up);
                // Start offset is 1500 − 1000 = 500 ms after the call.
                animation.setStartOffset(1500 - 1000);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The note becomes visible only when the animation actually starts, so it
                        // does not appear during the 500 ms offset.
                        propNote.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        /* Do nothing */
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        propNote.clearAnimation();
                        isFishShown = true;
                    }
                });
                propNote.clearAnimation();
                propNote.startAnimation(animation);
            }
        }
    }

    /* Stop fish showing */
    private void stopFish() {
        // The current note marker is written with commit, so showFish skips the note in this run
        // and in later ones until the marker constant changes.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(PLAYLIST_PREFS_FISH_NOTE, PLAYLIST_PREFS_FISH_NOTE_ID);
        ed.commit();
    }

    /* If user wants to show a playlist at any time */
    public void showPlaylist(boolean delayed) {
        // wasGuideShown is read before showGuide(false) clears the flag. Delayed with the guide up
        // gives 450 ms, delayed without the guide gives 350 ms, and not delayed gives 0 in both
        // cases.
        boolean wasGuideShown = isGuideShown;
        if (isGuideShown) {
            showGuide(false, 0);
        }
        showPlaylist(true, delayed ? (wasGuideShown ? 450 : 350) : 0);
    }

    /**
     * false plays the hide animation on the list and uncovers the properties panel; true plays the
     * show animation. wasGuideShown is captured now because the delayed task below runs after
     * isGuideShown may have changed.
     */
    private void showPlaylist(boolean isShown, int startOffset) {
        boolean wasGuideShown = isGuideShown;

        Animation animation;

        if (!isShown) {
            animation = AnimationUtils.loadAnimation(context, R.anim.playlist_hide_down);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel is made visible and the sizes button coloured by the free space as
                    // soon as the list starts to move, so the panel is complete when it is
                    // uncovered.
                    layoutProps.setVisibility(View.VISIBLE);

                    long free = MusicLibrary.DeviceProps.getDriveSpaceFree();
                    setPropSizesColor(free);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    /* Do nothing */
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the hide ends the list is set to GONE. 200 ms later the note is
                    // offered, unless the guide was up when this call was made, and the properties
                    // text is rebuilt.
                    layoutAlbums.clearAnimation();
                    layoutAlbums.setVisibility(View.GONE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!isFishShown && !wasGuideShown) {
                                showFish(true);
                            }

                            /* Basically it's gettin' ready the properties gui data */
                            getPropReady();
                        }
                    }, 200);

                }
            });
        }
        else {
            animation = AnimationUtils.loadAnimation(context, R.anim.playlist_show_up);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // At the start of the show the list is made visible and its rows redrawn, so
                    // albumKey changes made while it was hidden appear.
                    layoutAlbums.setVisibility(View.VISIBLE);
                    adapterMixes.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    /* Do nothing */
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel is hidden only when the show animation has ended and the list
                    // covers it again.
                    layoutProps.setVisibility(View.GONE);
                }
            });
        }
        layoutAlbums.clearAnimation();
        layoutAlbums.startAnimation(animation);

        // The flag changes right away, not when the animation ends, so showProps and onResume see
        // the target state.
        isPlaylistShown = isShown;
    }

    /* Guide controls */
    private boolean isGuideShown = false;

    /**
     * Follows the same pattern as showPlaylist for the guide: hiding uncovers the properties panel
     * and reports false to the activity at the end, showing hides the panel and reports true at
     * the end, and isGuideShown changes right away.
     */
    private void showGuide(boolean isShown, int startOffset) {
        Animation animation;

        if (!isShown) {
            animation = AnimationUtils.loadAnimation(context, R.anim.playlist_hide_down);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    layoutProps.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    /* Do nothing */
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutGuide.clearAnimation();
                    layoutGuide.setVisibility(View.GONE);
                    /* If guide closed */
                    fragmentPlaylistCallbacks.onGuideShown(false);
                }
            });
        }
        else {
            animation = AnimationUtils.loadAnimation(context, R.anim.playlist_show_up);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    layoutGuide.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    /* Do nothing */
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutProps.setVisibility(View.GONE);
                    /* If guide displayed */
                    fragmentPlaylistCallbacks.onGuideShown(true);
                }
            });
        }
        layoutGuide.clearAnimation();
        layoutGuide.startAnimation(animation);

        isGuideShown = isShown;
    }

    /**
     * Free space is always shown. The library size is added only when it is above zero; otherwise
     * the no-music string gets the free space as its only argument.
     */
    private void getPropReady() {
        String strSizeMusicFolder = "";
        String strSizeSpaceFree = "";

        /* Get free space and a size of the music library */
        strSizeSpaceFree = (MusicLibrary.DeviceProps.bytesToHuman(
                MusicLibrary.DeviceProps.getDriveSpaceFree()));
        Long sizeMusicLibrary = MusicLibrary.getInstance(context).getLibrarySize();
        if (sizeMusicLibrary > 0) {
            strSizeMusicFolder = (MusicLibrary.DeviceProps.bytesToHuman(sizeMusicLibrary));
            btnSizes.setText(String.format(getResources().getString(R.string.props_stats_sizes),
                    strSizeMusicFolder, strSizeSpaceFree));
        }
        else {
            btnSizes.setText(String.format(getResources().getString(R.string.props_stats_sizes_no_music),
                    strSizeSpaceFree));
        }

    }

    /**
     * Compares the count saved in preferences, which defaults to 0 when none is stored, with
     * MediaStore's live count. If they differ, the new count is saved, playback is paused if
     * running, the service's current album is cleared with an empty album-set, and rebuildLibrary
     * runs. If they match, a toast says there are no new tracks.
     */
    private void scanMediaStoreAudio() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Long sizeMSAStored = pref.getLong(PLAYLIST_PREFS_MEDIASTORE_AUDIO_SIZE, 0);
        Long sizeMSAActual = MusicLibrary.getMediaStoreAudioSize();
        Toast toast;

        Log.d(TAG, "sizeMSAActual size = " + sizeMSAActual);

        if (!sizeMSAStored.equals(sizeMSAActual)) {
            Log.d(TAG, "scanMediaStoreAudio - Rebuild library");
            toast = Toast.makeText(context,
                    getResources().getString(R.string.props_stats_library_updating), Toast.LENGTH_SHORT);

            /* Store new MediaStore audio size */
            SharedPreferences.Editor ed = pref.edit();
            ed.putLong(PLAYLIST_PREFS_MEDIASTORE_AUDIO_SIZE, sizeMSAActual);
            ed.commit();

            /* If the app is playing anything we should stop it and reset to be sure
            *  that path after rebuilding library is OK */
            if (ServicePlayer.CurrentAlbum.isPlaying) {
                sendCommandToService(ServicePlayer.CMD_PAUSE, new Bundle());
            }
            /* Index will be recalculated soon, so we have to reset a current */
            sendCommandToService(ServicePlayer.CMD_ALBUM_SET, new Bundle());

            MusicLibrary.getInstance(context).rebuildLibrary();

        }
        else {
            toast = Toast.makeText(context,
                    getResources().getString(R.string.props_stats_library_no_new_tracks), Toast.LENGTH_SHORT);
        }

        /* Adjust toast to place under the properties panel */
        toast.setGravity(toast.getGravity(), toast.getXOffset(),
                AppCore.convertDpToPixel(40, context));

        // The toast keeps its gravity and x offset, and its y offset is set to 40 dp converted to
        // pixels.
        toast.show();
    }

    /**
     * Set a background color to represent the free space on disk
     * @param free Value of free space in bytes
     */
    private void setPropSizesColor(long free) {

        // Both limits are megabytes turned into bytes by multiplying by 1024 × 1024; for example a
        // limit of 500 means 524,288,000 bytes. At or above the warning limit the button is styled
        // enough, at or above the critical limit warning, and below that critical.
        if (free >= AppCore.MEDIA_FREE_SIZE_LIMIT_WARNING * 1024 * 1024) {
            btnSizes.setBackgroundResource(R.drawable.btn_props_sizes_enough_selector);
        }
        else if (free >= AppCore.MEDIA_FREE_SIZE_LIMIT_CRITICAL * 1024 * 1024) {
            btnSizes.setBackgroundResource(R.drawable.btn_props_sizes_warning_selector);
        }
        else {
            btnSizes.setBackgroundResource(R.drawable.btn_props_sizes_critical_selector);
        }
    }

    /**
     * Adapter of the albums list, displays MusicAlbum items in views
     */
    public class ListMixesAdapter extends ArrayAdapter<MusicAlbum> {
        /**
         * Inflater built from the adapter's context and used by getView for each row.
         */
        private LayoutInflater inflater;
        public ListMixesAdapter(Context context, int textViewResourceId, List<MusicAlbum> items) {
            super(context, textViewResourceId, items);
            inflater = LayoutInflater.from(context);
        }

        /**
         * The row layout depends on whether the row is the current album, compared ignoring case,
         * so a new view is inflated on every call and the view argument is replaced.
         */
        @Override
        @SuppressLint("ViewHolder")
        public View getView(int position, View view, ViewGroup parent) {
            String albumKeyItem = getItem(position).getData().Key;
            int layoutId = albumKey.equalsIgnoreCase(albumKeyItem) ? R.layout.playlist_item_cover_active : R.layout.playlist_item_cover;
            view = inflater.inflate(layoutId, null);

            /* Cover image view */
            ImageView icon = view.findViewById(R.id.imgPlaylistItemBg);

            /* Cancel loader task to avoid wrong cover bitmap references */
            if (view != null) {
                MusicLibrary.AlbumCoverTask task = (MusicLibrary.AlbumCoverTask)
                        icon.getTag(R.id.imgPlaylistItemBg);
                if (task != null) {
                    task.cancel(true);
                }
            }

            // A row counts as having a cover when the album has an original cover or a custom
            // cover stored in preferences.
            boolean hasCover = getItem(position).isCoverOriginal ? true :
                    (MusicLibrary.getInstance(context).getPrefsAlbumsCovers().hasCoverStored(getItem(position)));
            /* Set foreground mask visibility */
            LinearLayout linearLayout = view.findViewById(R.id.layoutPlaylistItemMask);
            if (hasCover) {
                linearLayout.setVisibility(View.VISIBLE);
                // A bitmap already cached under the album key is shown at once. Otherwise the
                // image is cleared and an AlbumCoverTask loads the cover in the background, with
                // the task kept in the image's tag under imgPlaylistItemBg.
                Bitmap bitmap = MusicLibrary.getInstance(context)
                        .getBitmapFromMemCache(getItem(position).getData().Key);
                if (bitmap != null)
                    icon.setImageBitmap(bitmap);
                else {
                    icon.setImageBitmap(null);
                    MusicLibrary.AlbumCoverTask task =
                            Objects.requireNonNull(MusicLibrary.getInstance(context)).new AlbumCoverTask(icon);
                    task.execute(getItem(position));
                    icon.setTag(R.id.imgPlaylistItemBg, task);
                }
            }
            else {
                linearLayout.setVisibility(View.GONE);
            }

            /* If cover has not been set we colorize the background */
            if (!hasCover) {
                // Without a cover, the background is tinted only if a colour is stored. The active
                // and normal layouts use different container types for layoutPlaylistItemBase, so
                // the cast follows the same key test that chose the layout.
                if (albumKey.equalsIgnoreCase(albumKeyItem)) {
                    FrameLayout frameLayout = view.findViewById(R.id.layoutPlaylistItemBase);
                    if (frameLayout != null && MusicLibrary.getInstance(context).getPrefsAlbumsColors().isStored(getItem(position))) {
                        frameLayout.setBackgroundColor(MusicLibrary.getInstance(context).getPrefsAlbumsColors().getColor(getItem(position)));
                    }
                }
                else {
                    RelativeLayout relativeLayout = view.findViewById(R.id.layoutPlaylistItemBase);
                    if (relativeLayout != null && MusicLibrary.getInstance(context).getPrefsAlbumsColors().isStored(getItem(position))) {
                        relativeLayout.setBackgroundColor(MusicLibrary.getInstance(context).getPrefsAlbumsColors().getColor(getItem(position)));
                    }
                }
            }

            /* Set title for the list item */
            TextView tvtitle = view.findViewById(R.id.textTracklistItemTitle);
            tvtitle.setText(getItem(position).getTitle());

            /* Set artist name */
            TextView artist = view.findViewById(R.id.textPlaylistItemArtist);
            artist.setText(getItem(position).getData().Artist);
            // The artist line is removed from the layout when the album has no artist.
            artist.setVisibility(getItem(position).getData().Artist.isEmpty() ? View.GONE : View.VISIBLE);

            /* Set a duration for album item */
            int duration = getItem(position).getDuration();
            // Whole minutes, then leftover seconds: 245,000 ms gives 4 minutes and 245 − 240 = 5
            // seconds, shown as 4:05. Hours stay in the minutes, so 3,725,000 ms shows as 62:05.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
            String strDuration = String.format(Locale.getDefault(),"%d:%02d", minutes, seconds);
            TextView textDuration = view.findViewById(R.id.textTracklistItemDuration);
            textDuration.setText(strDuration);

            /* Star for pinned albums */
            ImageView star = view.findViewById(R.id.imgAlbumslistItemStar);
            star.setVisibility(getItem(position).isPinned ? View.VISIBLE : View.GONE);

            return view;
        }
    }

    /* Key of the current album */
    private String albumKey = "";

    /* Mark the current album in the list */
    private void markAlbumCurrent(String albumKey) {
        // albumKey holds the current album's key and is empty when none is set; getView compares
        // each row against it, so redrawing here moves the active layout to the new row.
        this.albumKey = albumKey;
        adapterMixes.notifyDataSetChanged();
    }

    /** Send messages to the AudioPlayer Service */
    private void sendCommandToService(String command, Bundle data) {
        // The command name is the extra's key and the bundle its value. startService starts
        // ServicePlayer if needed and delivers the intent.
        Intent intent = new Intent(context, ServicePlayer.class);
        intent.putExtra(command, data);
        getActivity().startService(intent);
    }

    /* Show tracklist while player starts */
    private void showPlaylistAtStart() {
        // Plays the start animation on the list, then after 200 + 150 = 350 ms scrolls to the
        // current album. The album is looked up by albumKey, and its adapter position gets one
        // added for the header; no scroll happens when the library has no album with that key.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.show_at_start);
        listAlbums.startAnimation(animation);

        /* Scroll to the current album */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                MusicAlbum album = MusicLibrary.getInstance(context)
                        .getAlbumByKey(albumKey);

                if (album != null) {
                    /* Invert a position for the albums list with header and footer */
                    int albumPosition = adapterMixes.getPosition(album);
                    listAlbums.smoothScrollToPosition(albumPosition + 1);
                }

            }
        }, 200 + 150);
    }

    /** Establishing broadcast listener from the AudioPlayer Service */
    private static IntentFilter intentfilterPlayerService() {
        // Only the album-get and album-set actions reach the receiver; any other broadcast from
        // the service is filtered out.
        final IntentFilter intentFilter = new IntentFilter();
        /* Player actions */
        intentFilter.addAction(ServicePlayer.ACTION_ALBUM_GET);
        intentFilter.addAction(ServicePlayer.ACTION_ALBUM_SET);

        return intentFilter;
    }

    /* Toggle between the playlist and the properties panel */
    public void showProps() {
        // Toggles between the list and the properties panel. With the guide up, the guide starts
        // hiding at once and the list toggle waits 450 ms.
        if (isGuideShown) {
            showPlaylist(!isPlaylistShown, 450);
            showGuide(false, 0);
        }
        else {
            showPlaylist(!isPlaylistShown, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Every entry that leaves for another activity sets isExternalAction, so onResume keeps
        // the properties panel open on return instead of bringing the list back.
        switch (v.getId()) {
            case R.id.btnPropsRate:
            case R.id.textPropsFishNote:
                // Rate and the note both mark the note as seen for good before opening the store
                // URL from AppCore.
                stopFish();
                /* Escape from this activity */
                isExternalAction = true;
                Intent intentStore = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppCore.APP_STORE_URL));
                startActivity(intentStore);
                /* Analytics */
                AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_PROPS, AppCore.ACTION_PROPS_VOTE);
                break;
            // A rebuild runs only if the MediaStore count changed since the last saved baseline.
            case R.id.btnPropsSizes:
                /* Check for new tracks and update library if there's new music */
                scanMediaStoreAudio();
                /* Analytics */
                AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_PROPS, AppCore.ACTION_PROPS_SCANMEDIA);
                break;
            case R.id.btnPropsShare:
                /* Escape from this activity */
                isExternalAction = true;
                shareApp();
                break;
            case R.id.btnPropsWhatsnew:
                showGuideWhatsNew();
                break;
            case R.id.btnPropsHomepage:
            case R.id.btnNoTracksHome:
                /* Escape from this activity */
                isExternalAction = true;
                Intent intentHomepage = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://homepage.example/"));
                startActivity(intentHomepage);
                /* Analytics */
                AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_PROPS, AppCore.ACTION_PROPS_APPHOME);
                break;
            case R.id.btnPropsAbout:
                // The about screen is a dialog inside this activity, so the external-action flag
                // is cleared rather than set.
                isExternalAction = false;
                aboutApp();
                break;
            case R.id.btnAdAmby:
                /* Escape from this activity */
                isExternalAction = true;
                // Opens a URL from AppCore in whatever app handles ACTION_VIEW and records an ads
                // analytics event.
                Intent intentAmby = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppCore.AD_AMBY_URL));
                startActivity(intentAmby);
                /* Analytics */
                AppCore.sendAnalyticsAction(context, AppCore.CATEGORY_ADS, AppCore.ACTION_ADS_AMBY);
                break;
        }
    }

    /**
     * Both values are list positions with the header counted, so the tapped position can be
     * compared directly with itemDeletingPosition.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "Track current position: " + position);

        /* If the album is being deleted */
        if (position == itemDeletingPosition) {
            /* Stop animation and clean up a state */
            if (animItemHide != null && animItemHide.hasStarted()) {
                // The hide animation is stopped and reset, and the marker is set to -1, the value
                // the animation's end listener treats as no delete pending.
                animItemHide.cancel();
                animItemHide.reset();
            }
            itemDeletingPosition = -1;
        }
        else {
            /* On a listview with a header and footer we must invert a position */
            MusicAlbum album = adapterMixes.getItem(position - 1);

            String albumKeySelected = album.getData().Key;

            /* Request path to play selected album */
            Bundle bundle = new Bundle();
            bundle.putString(ServicePlayer.EXTRA_ALBUM_KEY, albumKeySelected);
            sendCommandToService(ServicePlayer.CMD_ALBUM_SET, bundle);
        }
    }

    /* Share app */
    private void shareApp() {
        // The share text is the app_share_text resource filled with the store URL and is sent
        // through a system chooser as plain text.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = String.format(getResources().getString(R.string.app_share_text),
                AppCore.APP_STORE_URL);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.app_share_title)));
    }

    /* About & what's new */
    private void aboutApp() {
        // The version name is passed to the about dialog under app_version; if package info can't
        // be read, the error is printed and no dialog opens.
        String appVersion;

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        DialogFragment newFragment = new DialogFragmentAbout();
        Bundle bundle = new Bundle();
        bundle.putString("app_version", appVersion);
        newFragment.setArguments(bundle);
        newFragment.show(getActivity().getFragmentManager(), "about");
    }


    /* Show postrun guide */
    private void whatsNew() {
        // Runs once per fragment instance because of isBannerShown. The new marker is saved before
        // anything is shown, and bannerId keeps the old value: empty on first use opens the guide
        // at page 0, an older marker opens the changelog page, and a match does nothing.
        if (!isBannerShown) {
            isBannerShown = true;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String bannerId = pref.getString(PLAYLIST_PREFS_WHATSNEW, "");

            if (bannerId.isEmpty() || !bannerId.equalsIgnoreCase(PLAYLIST_PREFS_WHATSNEW_ID)) {

                SharedPreferences.Editor ed = pref.edit();
                ed.putString(PLAYLIST_PREFS_WHATSNEW, PLAYLIST_PREFS_WHATSNEW_ID);
                ed.commit();

                /* Show some delay */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerId.isEmpty()) {
                            showGuideBegin();
                        }
                        else {
                            showGuideWhatsNew();
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * If the list is up, its hide starts now and the guide's show starts 350 + 100 = 450 ms later;
     * the pager is reset to the first page.
     */
    private void showGuideBegin() {
        if (isPlaylistShown) {
            showGuide(true, 350+100);
            showPlaylist(false, 0);
        }
        else {
            showGuide(true, 0);
        }
        pagerGuide.setCurrentItem(0);
    }

    /**
     * Same timing as showGuideBegin, but the pager goes to its last page.
     */
    private void showGuideWhatsNew() {
        if (isPlaylistShown) {
            showPlaylist(false, 0);
            showGuide(true, 350+100);
        } else {
            showGuide(true, 0);
        }
        /* Set last scroll page because it the one has changelog for last version */
        pagerGuide.setCurrentItem(pagerGuide.getAdapter().getCount() - 1);
    }

    @Override
    public void onUpdate(boolean updated) {
        Log.d(TAG, "onUpdated - Library updated");

        // While isActivityCreates is still set, the service is asked for its album so that its
        // first reply fills the list and runs the start animation; after that the list is
        // refreshed directly.
        if (isActivityCreates) {
            sendCommandToService(ServicePlayer.CMD_ALBUM_GET, new Bundle());
        }
        else {
            refreshList();
        }

        listAlbums.setVisibility(MusicLibrary.getInstance(context).getAlbumsCount() == 0
                ? View.GONE : View.VISIBLE);

        // The no-music panel takes the list's place when there are no albums.
        layoutNoMusic.setVisibility(MusicLibrary.getInstance(context).getAlbumsCount() == 0
                ? View.VISIBLE : View.GONE);

        /* Refresh properties panel */
        Long sizeMusicLibrary = MusicLibrary.getInstance(context).getLibrarySize();
        // Rebuilds the sizes text the same way getPropReady does, then recolours the button from
        // the same free space value.
        long sizeFree = MusicLibrary.DeviceProps.getDriveSpaceFree();

        String strSizeSpaceFree = (MusicLibrary.DeviceProps.bytesToHuman(sizeFree));
        if (sizeMusicLibrary > 0) {
            String strSizeMusicFolder = (MusicLibrary.DeviceProps.bytesToHuman(sizeMusicLibrary));
            btnSizes.setText(String.format(getResources().getString(R.string.props_stats_sizes),
                    strSizeMusicFolder, strSizeSpaceFree));
        }
        else {
            btnSizes.setText(String.format(getResources().getString(R.string.props_stats_sizes_no_music),
                    strSizeSpaceFree));
        }

        setPropSizesColor(sizeFree);

        // The bounce plays, 100 ms after the call, only when the properties panel is visible to
        // the user.
        if (layoutProps.getVisibility() == View.VISIBLE) {
            /* Animate appearance of the element for user to notice about new tracks */
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.props_sizes_bounce);
            animation.setStartOffset(100);
            btnSizes.startAnimation(animation);
        }
    }

}
