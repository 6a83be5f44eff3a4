package com.calvabex.fragments;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.os.Build.VERSION_CODES.S;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.HomePageMoreVideosAdapter;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.VideoPlayerPiPActivity;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.LiveTVSection;
import com.calvabex.presenter.CloseButtonClickListener;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives player events through VideoPlayerStateListener, the chosen item through
 * OnVideoSelectionChangedListener, play-icon taps through OnClickListener and data-ready signals
 * through Observer.
 */
public class VideoPlayerStripFragment extends Fragment implements Observer, View.OnClickListener,
        HomePageMoreVideosAdapter.OnVideoSelectionChangedListener, WhizVideoPlayer.VideoPlayerStateListener {
	/**
	 * Action name and extra key of the broadcasts fired by the PiP remote actions built in
	 * setPipActions; mReceiver only accepts intents with this action.
	 */
	private static final String ACTION_MEDIA_CONTROL = "media_control";
	private static final String EXTRA_CONTROL_TYPE = "control_type";
	/**
	 * Control codes carried in EXTRA_CONTROL_TYPE. mReceiver reads 0 when the extra is missing,
	 * and 0 matches no case, so such a broadcast does nothing.
	 */
	private static final int CONTROL_TYPE_PLAY = 1;
	private static final int CONTROL_TYPE_PAUSE = 2;
	private static final int CONTROL_TYPE_REWIND = 3;
	private static final int CONTROL_TYPE_FORWARD = 4;
	/**
	 * Items passed in through the constructor. While this is null or empty, setupVideoPlayer
	 * returns without finding or changing any views.
	 */
	private ArrayList<ContentTable.ContentItem> contentList = null;
	/**
	 * video player view (exo player's view)
	 */
	private PlayerView vdoPlayer = null;
	/**
	 * inner player view used as the source rectangle hint for picture-in-picture
	 */
	private PlayerView exoPlayerView;
	/**
	 * List of other videos to be shown in more videos popup menu
	 */
	private PopupWindow moreVideosPopupMenu = null;
	/**
	 * video player
	 */
	private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();
	/**
	 * more button for selecting more videos from popup menu. This button is visible only when we have more than 1 videos
	 */
	private ImageView moreButton;
	/**
	 * video view for setting preview image of video
	 */
	private ImageView featureImage;
	/**
	 * root view of this fragment
	 */
	private View rootView;
	/**
	 * Title row; setFullScreenModeViewsVisibility sets its visibility together with the more
	 * button and the ad controls.
	 */
	private View titleLayout;
	/**
	 * text view to hold the title of currently playing video
	 */
	private TextView tvVideoCaption;
	/**
	 * True from the end of enterFullScreen until exitFullScreen. The toggle handlers and
	 * onBackPressed read it, and playVideo passes it on so seeking to the live position is enabled
	 * only in full screen.
	 */
	public boolean isFullScreen = false;
	/**
	 * Its mPrerollAdUrl chooses the preroll ad properties in playVideo.
	 */
	private SectionHandler.NewsSection liveTVSection;
	/**
	 * if true full screen was entered for picture-in-picture and is exited again when picture-in-picture ends
	 */
	private boolean isFullScreenResetNeeded = false;
	/**
	 * Starts true so the first video plays muted. playVideo reloads it from the outgoing player
	 * before destroying that player, and the tap-to-play setup sets it to false.
	 */
	private boolean isMute = true;
	/**
	 * video info for currently playing video
	 */
	private VideoInfo currentlyPlayingVideo;
	/**
	 * mute button to mute the video playing
	 */
	private ImageButton btnMute;
	/**
	 * Container for the small player. A non-null value means setup has already run, so
	 * setupVideoPlayer returns early.
	 */
	private RelativeLayout playerLayout;
	/**
	 * contains index of currently playing video in contentList array list
	 */
	private int currentlyPlayingVideoIndex = -1;
	/**
	 * Overlay that onTrackChanged shows only while an ad is playing.
	 */
	private View adUiControls;
	/**
	 * Its icon follows the play/pause state through updatePlayPauseAdButton.
	 */
	private ImageButton btnPlayPauseAd;
	/**
	 * Set when playback is handed to VideoPlayerPiPActivity and cleared by either end broadcast.
	 * While it is set and the application still holds a player, pauseVideo and onPause skip
	 * pausing, so the separate activity keeps playing.
	 */
	private boolean isPiPButtonHit = false;
	/**
	 * Taken from the STILL_IN_PIP extra or cleared when the PiP activity ends; this class only
	 * stores and exposes it.
	 */
	private boolean isRunningInPiPMode = false;
	/**
	 * Copy of the host activity's own PiP state, written at the start of
	 * onPictureInPictureModeChanged.
	 */
	private boolean isInPictureInPicture = false;
	/**
	 * Set when the activity leaves PiP while playback is not set to play when ready. onResume then
	 * skips its automatic resume once and clears the flag.
	 */
	private boolean isPiPExited=false;
	/**
	 * One builder shared by every PiP update in this class, so an aspect ratio, hint or action
	 * list set in one call stays in later builds until it is replaced.
	 */
	private final PictureInPictureParams.Builder mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
	/**
	 * Filled by mOnLayoutChangeListener with exoPlayerView's on-screen bounds and reused by
	 * minimizeVideoPlayer as the PiP source hint.
	 */
	private final Rect sourceRectHint = new Rect();

	/**
	 * Updates the picture-in-picture source rectangle hint when the layout bounds change.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private final View.OnLayoutChangeListener mOnLayoutChangeListener =
			(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				// Exceptions are printed and swallowed so a failed PiP update cannot disturb the
				// layout pass that triggered it.
				try {
					if (exoPlayerView != null && getActivity() != null) {
						// Updates the source rectangle hint on the picture-in-picture mode as the
						// aspect ratio changes. The system uses this hint for a morphing animation
						// as the hint dimension becomes closer to the dimension of the final
						// picture-in-picture window size.
						exoPlayerView.getGlobalVisibleRect(sourceRectHint);
						// A fresh builder, not the shared field, so these params carry only the
						// hint and, on API 31 and later, seamless resizing, and never the action
						// buttons.
						PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
						builder.setSourceRectHint(sourceRectHint);
						// setSeamlessResizeEnabled exists only from Android 12 (API 31, S), so
						// older devices skip it.
						if (Build.VERSION.SDK_INT >= S) {
							builder.setSeamlessResizeEnabled(true);
						}
						getActivity().setPictureInPictureParams(builder.build());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
	/**
	 * Created each time the activity enters PiP; it is unregistered and set to null when the
	 * activity leaves PiP, and onDestroy unregisters it again.
	 */
	private BroadcastReceiver mReceiver;
	/**
	 * The two receivers below are registered by playVideoInVideoPlayerActivityWithPiP and
	 * unregistered by their own end broadcasts or in onDestroy.
	 */
	private BroadcastReceiver pipEndReceiver;
	private BroadcastReceiver pipActivityEndReceiver;

	/**
	 * Playback window and position taken from the PIP_MODE_ENDED extras; -1 and 0 stay in place
	 * until that broadcast arrives.
	 */
	private int resumeWindow = -1;
	private long resumePosition = 0;
	private OnBackPressedCallback onBackPressedCallback;
	/**
	 * When true, onResume does not resume playback; the host sets it through the setter below.
	 */
	private boolean isPauseDueToChildFragmentTransaction = false;
	/**
	 * Only stored and exposed through isPlayerAdded and setPlayerAdded.
	 */
	private boolean isPlayerAdded = false;
	private CloseButtonClickListener closeButtonClickListener;

	/**
	 * No-argument constructor, which the framework uses when it recreates the fragment. It leaves
	 * contentList null, so setupVideoPlayer shows nothing.
	 */
	public VideoPlayerStripFragment() {
	}

	/**
	 * Keeps its arguments only in fields and not in a Bundle; the ValidFragment lint check that
	 * this would trigger is suppressed.
	 */
	@SuppressLint("ValidFragment")
	public VideoPlayerStripFragment(ArrayList<ContentTable.ContentItem> contentList, SectionHandler.NewsSection liveTVSection, CloseButtonClickListener closeButtonClickListener) {

		this.contentList = contentList;
		this.liveTVSection = liveTVSection;
		this.closeButtonClickListener = closeButtonClickListener;
	}

	/**
	 * onResume reads this flag to decide whether to resume playback.
	 */
	public boolean isPauseDueToChildFragmentTransaction() {
		return isPauseDueToChildFragmentTransaction;
	}

	public void setPauseDueToChildFragmentTransaction(boolean pauseDueToChildFragmentTransaction) {
		isPauseDueToChildFragmentTransaction = pauseDueToChildFragmentTransaction;
	}

	/**
	 * Fails at attach time if the host lacks FullPageStateChangeListener. The later casts to
	 * SectionFrontActivity are not checked here.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		Log.d(getClass().getSimpleName(), "onAttach=>" + context);
		if (!(context instanceof FullPageStateChangeListener)) {
			throw new RuntimeException(context
					+ " must implement FullPageStateChangeListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to
		// container itself.
		rootView = inflater.inflate(R.layout.video_player_strip, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d(getClass().getSimpleName(), "onViewCreated(): " + view.getId());
		setupVideoPlayer();
		setLayoutWeights();
		// With false, resumeVideo only resumes when MFApp reports that the app is not in the
		// foreground, and only if the user has not paused.
		if (getActivity() != null && !((SectionFrontActivity) getActivity()).isSectionFrontLoaded()) {
			resumeVideo(false);
		}
	}

	@Override
	public void onDestroy() {
		// The player is paused before it is destroyed and then set to null, so later callbacks see
		// null and skip their player work.
		super.onDestroy();

		Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "::onDestroy()");
		if (inlineExoPlayer != null) {
			try {
				inlineExoPlayer.pauseVideo();
				inlineExoPlayer.onDestroy();
				inlineExoPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Each unregister has its own try because unregistering a receiver that was never
		// registered throws; one failure must not stop the other two.
		if (getActivity() != null) {
			try {
				getActivity().unregisterReceiver(pipEndReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				getActivity().unregisterReceiver(mReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				getActivity().unregisterReceiver(pipActivityEndReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		HomeSectionModel.destroy();
	}

	/**
	 * set visibility of views for full screen video player
	 *
	 * @param visibility view.visible or view.gone etc
	 */
	private void setFullScreenModeViewsVisibility(int visibility) {
		// Views exist only after setupVideoPlayer has run, which playerLayout being non-null
		// shows. titleLayout and adUiControls are assumed to have been found along with it.
		if (playerLayout != null) {
			titleLayout.setVisibility(visibility);
			if (moreButton != null) {
				// The more button only changes visibility when there are at least two items, so
				// with a single item it stays as setupVideoPlayer left it (GONE).
				if (contentList != null && contentList.size() > 1) {
					moreButton.setVisibility(visibility);
				}
			}

			adUiControls.setVisibility(visibility);
		}
	}

	/**
	 * Set up video player and other controls
	 */
	private void setupVideoPlayer() {
		// Setup can be requested both from onViewCreated and from a delayed update(), so this
		// early return stops a second run from adding listeners and restarting playback.
		if (playerLayout != null) {
			return;
		}
		Log.d("", getClass().getSimpleName() + "::setupVideoPlayer: start...");
		if (contentList != null && contentList.size() > 0) {
			playerLayout = rootView.findViewById(R.id.playerLayout);
			playerLayout.setVisibility(View.VISIBLE);
			titleLayout = rootView.findViewById(R.id.titleLayout);
			titleLayout.setVisibility(View.VISIBLE);
			moreButton = rootView.findViewById(R.id.btnMore);
			if (moreButton != null) {
				// Tablets push the more button down by 10 raw pixels.
				if (!MFApp.isPhone())
					moreButton.setPadding(0, 10, 0, 0);

				if (contentList != null && contentList.size() > 1) {
					moreButton.setVisibility(View.VISIBLE);
				} else {
					moreButton.setVisibility(View.GONE);
				}
			}
			featureImage = rootView.findViewById(R.id.featureImage);
			tvVideoCaption = rootView.findViewById(R.id.tvVideoCaption);
			adUiControls = rootView.findViewById(R.id.adUiControls);
			btnMute = rootView.findViewById(R.id.btnMute);
			/**
			 * mute button click handler
			 */
			btnMute.setOnClickListener(view -> {
				// When the video is muted and the device volume is also muted, unmuting would
				// still be silent, so a snackbar explains this and the mute state does not change.
				if (isMute && Utils.isSystemVolumeMuted()) {
					UIUtils.showSnackbarWithAutoDismiss(vdoPlayer, getString(R.string.errDeviceMuted));
				} else {
					// Flips the state, updates the icon, and applies the new state to the current
					// player.
					isMute = !isMute;
					btnMute.setImageResource(isMute ? R.drawable.baseline_volume_off : R.drawable.baseline_volume_on);
					inlineExoPlayer.muteAudio(isMute);
				}
			});

			// Toggles ad playback. Pausing also marks the player as paused by the user, so
			// resumeVideo and onResume will not restart it on their own; the flag is cleared again
			// in onIsPlayingChanged once playback starts.
			btnPlayPauseAd = rootView.findViewById(R.id.btnPlayPauseAd);
			btnPlayPauseAd.setOnClickListener(view -> {
				WhizVideoPlayer whizVideoPlayer = inlineExoPlayer.getWhizVideoPlayer();
				if (whizVideoPlayer != null && whizVideoPlayer.getPlayerView().getPlayer() != null && whizVideoPlayer.getPlayerView().getPlayer().isPlaying()) {
					// Pause the video player, ad and button state
					inlineExoPlayer.pauseVideo();
					whizVideoPlayer.setPausedByUser(true);
					whizVideoPlayer.getPlayerView().hideController();
					updatePlayPauseAdButton(R.drawable.ic_play_circle_outline);
				} else {
					// Resume the video player, ad and button state
					inlineExoPlayer.resumeVideo();
					updatePlayPauseAdButton(R.drawable.ic_pause_circle_outline);
				}
			});

			/**
			 * more button click handler
			 */
			moreButton.setOnClickListener(this::showMoreVideosPopup);
			ImageView playIcon = rootView.findViewById(R.id.playIcon);
			playIcon.setOnClickListener(this);
			setFullScreenModeViewsVisibility(View.VISIBLE);
			// A resource flag selects tap-to-play: only the first item's title and thumbnail are
			// shown, and isMute is cleared so that playback started from the play icon is
			// requested with sound. Otherwise the first item (index 0) starts playing at once.
			if (getResources().getBoolean(R.bool.super_home_video_pause_and_unmute)) {
				/**
				 * just load the preview image and title of currently playing video
				 * and wait for user to click the play btn
				 */
				ContentTable.ContentItem currentVideo = contentList.get(0);
				tvVideoCaption.setText(currentVideo.getTitle());
				Glide.with(MFApp.getContext()).load(currentVideo.getIconPath()).into(featureImage);
				isMute = false;
				adUiControls.setVisibility(View.GONE);
			} else {
				/**
				 * else start playing video
				 */
				onNewVideoSelected(0);
			}
		}
	}

	/**
	 * Show more videos popup menu
	 *
	 * @param anchorView the anchor on which menu will be shown. more button
	 */
	private void showMoreVideosPopup(View anchorView) {
		// The button stays gray while the popup is open; the dismiss listener at the end of this
		// method restores the blue tint.
		moreButton.setColorFilter(ContextCompat.getColor(moreButton.getContext(), R.color.light_gray));
		View moreVideosPopup = View.inflate(anchorView.getContext(), R.layout.homepage_more_videos_popup, null);
		final RecyclerView list = moreVideosPopup.findViewById(R.id.homePageMoreVideosList);
		list.setLayoutManager(new LinearLayoutManager(anchorView.getContext()));
		// The adapter gets the current index and this fragment as its listener, so a choice comes
		// back through onNewVideoSelected.
		HomePageMoreVideosAdapter adapter = new HomePageMoreVideosAdapter(anchorView.getContext(), currentlyPlayingVideoIndex, contentList, this);

		list.setAdapter(adapter);

		// The popup height is the screen height times a fraction read from a dimen, e.g. 2000 px ×
		// 0.5 = 1000 px.
		WindowManager wm = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		float ratio = 0;
		// Resources.getFloat(int) exists only from API 29 (Q); older devices read the same dimen
		// through a TypedValue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ratio = getResources().getFloat(R.dimen.morePopupHeight);
		} else {
			TypedValue typedValue = new TypedValue();
			getResources().getValue(R.dimen.morePopupHeight, typedValue, true);
			ratio = typedValue.getFloat();
		}


		// Created as focusable so the popup takes input, such as the back key, while it is shown.
		moreVideosPopupMenu = new PopupWindow(moreVideosPopup, ViewGroup.LayoutParams.WRAP_CONTENT, (int) (height * ratio),
				true);
		// Guarded because the index is -1 until a video has played.
		try {
			list.scrollToPosition(currentlyPlayingVideoIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		moreVideosPopupMenu.setAnimationStyle(R.anim.splash_animation);

		moreVideosPopupMenu.setEnterTransition(new Slide(Gravity.TOP));
		moreVideosPopupMenu.setExitTransition(new Slide(Gravity.TOP));
		moreVideosPopupMenu.showAsDropDown(anchorView);
		moreVideosPopupMenu.setOnDismissListener(() -> moreButton.setColorFilter(ContextCompat.getColor(moreButton.getContext(), R.color.more_button_blue_color)));
	}

	/**
	 * Play video
	 *
	 * @param currentlyPlayingVideoIndex index of the video to play in contentList
	 */
	private void playVideo(int currentlyPlayingVideoIndex) {
		// Being offline only shows a warning here; further down, the offline branch hides the
		// player instead of starting it.
		if (!MFApp.isOnline()) {
			if (getActivity() != null) {
				UIUtils.showSnackbarWithDismissAction(getActivity().findViewById(android.R.id.content),
						getString(R.string.no_internet_text));
			}
		}

		// Choosing the item that is already playing does nothing. Because the index starts at -1,
		// the first call always continues.
		if (currentlyPlayingVideoIndex == this.currentlyPlayingVideoIndex) {
			return;
		}
		try {
			// The small view is created and attached only once and reused for later videos.
			if (vdoPlayer == null) {
				vdoPlayer = createPlayer(rootView.getContext());
			}
			vdoPlayer.setVisibility(View.VISIBLE);
			vdoPlayer.setUseController(false);
			setVideoPlayerControllersForSmallPlayer();

			final ContentTable.ContentItem currentVideo = contentList.get(currentlyPlayingVideoIndex);
			try {
				Glide.with(MFApp.getContext()).load(currentVideo.getIconPath()).into(featureImage);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			tvVideoCaption.setText(currentVideo.getTitle());
			// Builds the playback request from the item's URI, title, stream keys and thumbnail.
			// An ad tag is added only when the section's preroll URL yields ad properties.
			currentlyPlayingVideo = new VideoInfo(currentVideo.getUri(), currentVideo.getTitle());
			currentlyPlayingVideo.setApiKey(currentVideo.getDaiApikey());
			currentlyPlayingVideo.setAssetKey(currentVideo.getDaiAssetKey());
			currentlyPlayingVideo.setThumbnailUrl(currentVideo.getIconPath());
			PrerollAdProperties prerollAdProperties = PrerollAdProperties.forSection(liveTVSection.mPrerollAdUrl);
			if (prerollAdProperties != null)
				currentlyPlayingVideo.setAdTagUrl(prerollAdProperties.getVideoAdCode());
			// Keeps the outgoing player's mute state, then pauses and destroys it; every new item
			// gets a fresh InlineVideoPlayer. If reading the mute state throws, isMute keeps its
			// earlier value.
			if (inlineExoPlayer != null) {
				try {
					isMute = inlineExoPlayer.getWhizVideoPlayer().isMuted();
					inlineExoPlayer.pauseVideo();
					inlineExoPlayer.onDestroy();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				inlineExoPlayer = null;
			}
			inlineExoPlayer = new InlineVideoPlayer();
			vdoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
			// Ads are drawn into adUiContainer inside playerLayout.
			inlineExoPlayer.create(getActivity(), vdoPlayer, null, currentlyPlayingVideo, playerLayout.findViewById(R.id.adUiContainer));
			inlineExoPlayer.setAutoPlayMute(isMute);
			btnMute.setImageResource(isMute ? R.drawable.baseline_volume_off : R.drawable.baseline_volume_on);
			updatePlayPauseAdButton(R.drawable.ic_pause_circle_outline);
			inlineExoPlayer.setPlayerStateListener(this);
			try {
				inlineExoPlayer.setPlayerUIViews(rootView.findViewById(R.id.txtCastingStatus), rootView.findViewById(R.id.playIcon));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (isVideoPlayerNotNull()) {
				// Seeking to the live position is enabled only when this starts in full screen.
				inlineExoPlayer.getWhizVideoPlayer().enableSeekToLivePosition(isFullScreen);
			}
			// When offline, nothing plays and both the ad controls and the player are hidden. The
			// index below is still recorded, so choosing the same item again returns early at the
			// top.
			if (MFApp.isOnline()) {
				inlineExoPlayer.play();
			}
			else {
				rootView.findViewById(R.id.adUiControls).setVisibility(View.GONE);
				vdoPlayer.setVisibility(View.GONE);
			}
			// Recorded only after setup has succeeded; if an earlier step throws, the index is
			// unchanged and the same item can be tried again.
			this.currentlyPlayingVideoIndex = currentlyPlayingVideoIndex;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves playback into the activity's full-screen PlayerView. A new back callback is added on
	 * each call with this fragment as owner, so back first leaves full screen, and the callback is
	 * dropped when the fragment is destroyed.
	 */
	public void enterFullScreen() {

		FragmentActivity activity = getActivity();
		if (activity != null) {
			onBackPressedCallback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					// Handle the back button press here
					exitFullScreen();
					Log.d("MF", "MyHomeSectionAdapter::handleOnBackPressed() OnBackPressedCallback removed");
				}
			};
			activity.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
			Log.d("MF", "MyHomeSectionAdapter::onClick() OnBackPressedCallback added");

		}
		if (onBackPressedCallback != null)
			onBackPressedCallback.setEnabled(true);
		// The small view is removed from playerLayout and playback moves to my_player_full_screen.
		// vdoPlayer then points at that full-screen view, and the handlers below are attached to
		// it.
		getActivity().findViewById(R.id.player_view_holder).setVisibility(View.VISIBLE);
		playerLayout.removeView(vdoPlayer);
		PlayerView playerView = getActivity().findViewById(R.id.my_player_full_screen);
		inlineExoPlayer.switchPlayerView(playerView);
		// In full screen, the PiP button checks permission, hands playback to the PiP activity and
		// then leaves full screen.
		playerView.findViewById(R.id.exo_pip).setOnClickListener(view -> {
			if (UIUtils.checkPiPPermission(getActivity())) {
				playVideoInVideoPlayerActivityWithPiP();
				exitFullScreen();
			}
		});
		playerView.findViewById(R.id.exo_pip).setVisibility(View.VISIBLE);
		playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
		vdoPlayer = playerView;
		playerView.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(view -> {
			if (vdoPlayer != null) {
				if (isFullScreen) {
					exitFullScreen();
				} else {
					enterFullScreen();
				}
			}
		});
		// Marks a user pause so resumeVideo and onResume will not restart playback by themselves.
		vdoPlayer.findViewById(R.id.exo_pause).setOnClickListener(view -> {
			inlineExoPlayer.pauseVideo();
			if (isVideoPlayerNotNull())
				inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(true);
		});
		if (isVideoPlayerNotNull())
			inlineExoPlayer.getWhizVideoPlayer().enableSeekToLivePosition(true);
		// Phones follow the rotation sensor in full screen; exitFullScreen locks them back to
		// portrait.
		if (MFApp.isPhone()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		((SectionFrontActivity) getActivity()).hideHeader(true);
		if (isVideoPlayerNotNull())
			((ImageButton) vdoPlayer.findViewById(R.id.btnMute)).setImageResource(inlineExoPlayer.getWhizVideoPlayer().isMuted() ? R.drawable.baseline_volume_off : R.drawable.baseline_volume_on);
		View headerLayout = getActivity().findViewById(R.id.topBanner);
		// While the activity is in PiP, the header is hidden instead of being handed to the
		// player.
		if (!isInPictureInPicture) {
			inlineExoPlayer.getWhizVideoPlayer().setHeaderLayout(headerLayout);
		} else
			headerLayout.setVisibility(View.GONE);
		((TextView) headerLayout.findViewById(R.id.tvVideoCaption)).setText(currentlyPlayingVideo.getVideoTitle());
		// The live label in the header is shown only for live streams.
		if(!inlineExoPlayer.getWhizVideoPlayer().isPlayingLiveVideo()) {
			headerLayout.findViewById(R.id.tvLiveLabel).setVisibility(View.GONE);
		} else {
			headerLayout.findViewById(R.id.tvLiveLabel).setVisibility(View.VISIBLE);
		}
		headerLayout.findViewById(R.id.back).setOnClickListener(view -> {
			if (isFullScreen) {
				exitFullScreen();
			}
		});
		// Set last, so the toggle handlers read false while this method is still running.
		isFullScreen = true;
	}

	public void exitFullScreen() {
		if (onBackPressedCallback != null) {
			onBackPressedCallback.setEnabled(false);
			// enterFullScreen adds a new callback each time, so this one is let go.
			onBackPressedCallback.remove();
		}
		// Inflates a new small view on each exit and rebuilds its handlers, because vdoPlayer
		// pointed at the full-screen view until now.
		vdoPlayer = (PlayerView) View.inflate(rootView.getContext(), R.layout.exo_player_view_whiz_small, null);
		vdoPlayer.setShowFastForwardButton(true);
		vdoPlayer.setShowRewindButton(true);
		// addPlayerToView detaches the view from any parent before adding it to playerLayout.
		addPlayerToView(playerLayout);
		rootView.setVisibility(View.VISIBLE);
		vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(view -> {
			if (vdoPlayer != null) {
				if (isFullScreen) {
					exitFullScreen();
				} else {
					enterFullScreen();
				}
			}
		});
		vdoPlayer.findViewById(R.id.exo_pip).setOnClickListener(view -> {
			if (vdoPlayer != null) {
				playVideoInVideoPlayerActivityWithPiP();
			}
		});
		vdoPlayer.findViewById(R.id.exo_pause).setOnClickListener(view -> {
			inlineExoPlayer.pauseVideo();
			if (isVideoPlayerNotNull())
				inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(true);
		});
		if (isVideoPlayerNotNull())
			((ImageButton) vdoPlayer.findViewById(R.id.btnMute)).setImageResource(inlineExoPlayer.getWhizVideoPlayer().isMuted() ? R.drawable.baseline_volume_off : R.drawable.baseline_volume_on);

		// Playback moves back to the small view only when the player still has a view.
		if (isVideoPlayerNotNull() && inlineExoPlayer.getWhizVideoPlayer().getPlayerView() != null)
			inlineExoPlayer.switchPlayerView(vdoPlayer);
		inlineExoPlayer.getWhizVideoPlayer().enableSeekToLivePosition(false);
		if (getActivity() != null) {
			try {
				View headerLayout = getActivity().findViewById(R.id.topBanner);
				inlineExoPlayer.getWhizVideoPlayer().setHeaderLayout(headerLayout);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Phones are locked to portrait again; the full-screen holder and the banner are
			// hidden.
			if (MFApp.isPhone()) {
				getActivity().setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
			}
			getActivity().findViewById(R.id.player_view_holder).setVisibility(View.GONE);
			getActivity().findViewById(R.id.topBanner).setVisibility(View.GONE);

		}


		setVideoPlayerControllersForSmallPlayer();
		inlineExoPlayer.getWhizVideoPlayer().getPlayerView().setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
		// Cleared before the activity header returns, undoing hideHeader from enterFullScreen.
		isFullScreen = false;
		((SectionFrontActivity) getActivity()).showHeader();
	}

	/**
	 * Pauses inline playback unless it has been handed to the PiP activity, that is, while
	 * isPiPButtonHit is set and the application still holds a player. The ad button shows the play
	 * icon in both cases.
	 */
	public void pauseVideo() {
		try {
			if (inlineExoPlayer != null && getActivity() != null) {
				if (!isPiPButtonHit || ((MFApp) getActivity().getApplication()).getInlineVideoPlayer() == null)
					inlineExoPlayer.pauseVideo();

				updatePlayPauseAdButton(R.drawable.ic_play_circle_outline);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes only when the user has not paused and either the caller passes true or MFApp reports
	 * the app is not in the foreground. Example: with false while the app is in the foreground,
	 * nothing happens.
	 */
	public void resumeVideo(boolean checkForResumePosition) {
		if (inlineExoPlayer != null && inlineExoPlayer.getWhizVideoPlayer() != null && !inlineExoPlayer.getWhizVideoPlayer().isPausedByUser() && (!MFApp.isAppForegrounded() || checkForResumePosition)) {
			inlineExoPlayer.resumeVideo();
			updatePlayPauseAdButton(R.drawable.ic_pause_circle_outline);
		}
	}

	/**
	 * Closes the popup, whose anchor moves after a configuration change. On phones the player
	 * height becomes 17.7% of the screen height, e.g. 2400 px → 424 px; on tablets the mute button
	 * and player use dimen sizes. Layout weights are then set again.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (moreVideosPopupMenu != null)
			moreVideosPopupMenu.dismiss();
		if (inlineExoPlayer != null && playerLayout != null) {
			if (MFApp.isPhone()) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				playerLayout.getLayoutParams().height = (int) (metrics.heightPixels * 0.177);
			} else {
				View muteBtn = rootView.findViewById(R.id.btnMute);
				muteBtn.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.mini_video_player_icon_size_for_ad);
				muteBtn.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.mini_video_player_icon_size_for_ad);
				playerLayout.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.VideoPlayerStripHeight);
			}
			setLayoutWeights();
		}
	}

	/**
	 * Called when the observed data changes; sets up the video player once content is available
	 */
	@Override
	public void update(Observable observable, Object data) {
		Log.d("", getClass().getSimpleName() + "::update: ");
		if (contentList != null && contentList.size() > 0) {
			Log.d("", getClass().getSimpleName() + "::update: calling setupVideoPlayer()");
			// Setup is posted 500 ms later on the root view; because setupVideoPlayer returns
			// early once done, repeated updates do no extra work.
			rootView.postDelayed(this::setupVideoPlayer, 500);
		}
	}

	/**
	 * The play icon starts the existing player and shows the player and ad controls. If no
	 * underlying player exists yet, it starts the first item instead. When offline it only shows a
	 * snackbar.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.playIcon) {
			if (MFApp.isOnline()) {
				if (inlineExoPlayer != null && isVideoPlayerNotNull()) {
					inlineExoPlayer.play();
					rootView.findViewById(R.id.adUiControls).setVisibility(View.VISIBLE);
					vdoPlayer.setVisibility(View.VISIBLE);
				} else {
					onNewVideoSelected(0);
				}
			} else {
				if (getActivity() != null) {
					UIUtils.showSnackbarWithDismissAction(getActivity().findViewById(android.R.id.content),
							getString(R.string.no_internet_text));
				}
			}
		}
	}

	/**
	 * Follows the same skip rule as pauseVideo. If the activity is in PiP, where it stays paused
	 * while its window shows, playback is resumed at once with the controller hidden.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (inlineExoPlayer != null && getActivity() != null) {
				if (!isPiPButtonHit || ((MFApp) getActivity().getApplication()).getInlineVideoPlayer() == null)
					inlineExoPlayer.pauseVideo();
				if (inlineExoPlayer.getWhizVideoPlayer() != null && inlineExoPlayer.getWhizVideoPlayer().isPlayingAd()) {
					// Update the play/pause button icon to play
					updatePlayPauseAdButton(R.drawable.ic_play_circle_outline);
				}
			}
			if (inlineExoPlayer != null && isInPictureInPicture && isVideoPlayerNotNull()) {
				inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
				inlineExoPlayer.resumeVideo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stopping while in PiP means the PiP window is gone, so playback is paused.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (inlineExoPlayer != null && isInPictureInPicture) {
			inlineExoPlayer.pauseVideo();
		}
	}

	/**
	 * Inflates and wires the small view only once. A one-time layout listener sets the player
	 * height on phones and then removes itself. The inner my_player view gets the listener that
	 * keeps the PiP source hint current.
	 */
	private PlayerView createPlayer(Context context) {
		if (vdoPlayer == null) {
			vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz_small, null);
			vdoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (MFApp.isPhone()) {
						DisplayMetrics metrics = getResources().getDisplayMetrics();
						playerLayout.getLayoutParams().height = (int) (metrics.heightPixels * 0.177);
					}

					vdoPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			exoPlayerView = vdoPlayer.findViewById(R.id.my_player);
			exoPlayerView.addOnLayoutChangeListener(mOnLayoutChangeListener);
			vdoPlayer.setShowFastForwardButton(true);
			vdoPlayer.setShowRewindButton(true);
			addPlayerToView(playerLayout);
			vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(view -> {
				if (vdoPlayer != null) {
					if (isFullScreen) {
						exitFullScreen();
					} else {
						enterFullScreen();
					}
				}
			});

			vdoPlayer.findViewById(R.id.exo_pip).setOnClickListener(view -> {
				if (vdoPlayer != null) {
					playVideoInVideoPlayerActivityWithPiP();
				}
			});
			vdoPlayer.findViewById(R.id.exo_pause).setOnClickListener(view -> {
				inlineExoPlayer.pauseVideo();
				inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(true);
			});
		}

		return vdoPlayer;
	}

	/**
	 * Does nothing for a null parent. Because a view can have only one parent, the player is
	 * detached from its current parent first, otherwise addView would throw.
	 */
	private void addPlayerToView(@Nullable ViewGroup view) {
		if(view == null)
			return;

		try {
			if (vdoPlayer != null && vdoPlayer.getParent() != null) {
				((ViewGroup) vdoPlayer.getParent()).removeView(vdoPlayer);
			}
			view.addView(vdoPlayer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resumes only when the section front is not loaded, the home button was not pressed and no
	 * child fragment transaction caused the pause. Right after any PiP episode it skips the resume
	 * but still clears isPiPExited and the home-button flag.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(getClass().getSimpleName(), "HomePageVideoPlayerFragment::onResume()");
		try {
			if (getActivity() != null && !((SectionFrontActivity) getActivity()).isSectionFrontLoaded() && inlineExoPlayer != null && !LiveTVSection.getInstance().isHomeButtonPressed() && !isPauseDueToChildFragmentTransaction) {
				if (!(isPiPButtonHit || isPiPExited)) {
					inlineExoPlayer.resumeVideo();
				}
				isPiPExited=false;
				LiveTVSection.getInstance().setHomeButtonPressed(false);
				updatePlayPauseAdButton(R.drawable.ic_pause_circle_outline);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(getClass().getSimpleName(), "HomePageVideoPlayerFragment::onStart()");
	}

	/**
	 * Returns true when it consumed back by leaving full screen, so the caller should not handle
	 * it.
	 */
	public boolean onBackPressed() {
		if (isFullScreen) {
			exitFullScreen();
			return true;
		}
		return false;
	}

	/**
	 * Applied 100 ms later: during an ad the controller is hidden and the ad controls are brought
	 * to the front; otherwise they are hidden. The controller is enabled again once a non-ad track
	 * plays.
	 */
	@Override
	public void onTrackChanged(boolean isPlayingAd) {
		Log.d("", getClass().getSimpleName() + "::onTrackChanged()");
		try {
			if (adUiControls != null) {
				adUiControls.postDelayed(() -> {
					if (isPlayingAd && inlineExoPlayer != null && isVideoPlayerNotNull())
						inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
					adUiControls.setVisibility(isPlayingAd ? View.VISIBLE : View.GONE);
					adUiControls.bringToFront();
				}, 100);
			}
			if (!isPlayingAd && vdoPlayer != null)
				vdoPlayer.setUseController(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Offline overrides any message; a null message becomes the generic error. Outside the
	 * activity's PiP a snackbar is shown; if the PiP activity owns playback, its actions switch to
	 * play and it is told IS_PLAYING false. Inside PiP a toast is used, since the strip is not
	 * visible there.
	 */
	@Override
	public void onPlaybackError(String msg) {
		if (!MFApp.isOnline()) {
			msg = getString(R.string.err_no_connection);
		} else if (msg == null) {
			msg = getString(R.string.errVideoError);
		}
		Log.w("HomePageVideoPlayerFragment", "onPlaybackError: " + msg);

		if (!isInPictureInPicture) {
			UIUtils.showSnackbarWithDismissAction(rootView, msg);
			if (isPiPButtonHit && getActivity() != null) {
				updatePiPPlayerIfPlayerError();
				Intent intent = new Intent("PLAYER_COMMAND");
				intent.putExtra("IS_PLAYING", false);

				getActivity().sendBroadcast(intent);
				Toast.makeText(MFApp.getContext(), msg, Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(MFApp.getContext(), msg, Toast.LENGTH_SHORT).show();
			updatePiPPlayerIfPlayerError();
		}

	}

	@Override
	public void onPlaybackComplete() {

	}

	/**
	 * Once the player is ready in either PiP path, the controller is hidden after the current work
	 * on the view's queue.
	 */
	@Override
	public void onPlaybackStateChanged(int state) {
		if (state == Player.STATE_READY && (isInPictureInPicture || isPiPButtonHit)) {
			try {
				rootView.postDelayed(() -> {
					if (isVideoPlayerNotNull())
						inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
				}, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * When playback starts inline, not in the PiP activity, STOP_PIP_MODE is broadcast and the
	 * user-pause mark is cleared. In either PiP path, playing shows rewind/pause/forward and
	 * stopping shows rewind/play/forward. IS_PLAYING is broadcast in every case while attached.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	@Override
	public void onIsPlayingChanged(boolean isPlaying) {
		try {
			if (getActivity() != null) {
				if (isPlaying && !isPiPButtonHit) {
					getActivity().sendBroadcast(new Intent("STOP_PIP_MODE"));
					inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(false);
				}
				if ((!isInPictureInPicture && !isPiPButtonHit) || isPlaying) {
					if ((isInPictureInPicture || isPiPButtonHit) && isPlaying) {
						inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();

						List<RemoteAction> listRemoteActions = new ArrayList<>();
						listRemoteActions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
						listRemoteActions.add(setPipActions(CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
						listRemoteActions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
						mPictureInPictureParamsBuilder.setActions(listRemoteActions);
						getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
					}
				} else if ((isInPictureInPicture || isPiPButtonHit) && !isPlaying) {
					inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
					List<RemoteAction> listRemoteActions = new ArrayList<>();
					listRemoteActions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
					listRemoteActions.add(setPipActions(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
					listRemoteActions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
					mPictureInPictureParamsBuilder.setActions(listRemoteActions);
					getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
				}

				Intent intent = new Intent("PLAYER_COMMAND");
				intent.putExtra("IS_PLAYING", isPlaying);

				getActivity().sendBroadcast(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the popup, if one is open, before playing the chosen index.
	 */
	@Override
	public void onNewVideoSelected(int videoIndexToPlay) {
		if (moreVideosPopupMenu != null) {
			moreVideosPopupMenu.dismiss();
			moreVideosPopupMenu = null;
		}
		playVideo(videoIndexToPlay);
	}

	/**
	 * set weights of the title and player layouts depending on device type and orientation
	 */
	private void setLayoutWeights() {
		// Phones split title and player 39:61. Tablets use 80:20 in landscape and 60:40 in
		// portrait, and any other orientation keeps the current weights.
		if (MFApp.isPhone()) {

			((LinearLayout.LayoutParams) rootView.findViewById(R.id.titleLayout).getLayoutParams()).weight = 39;
			((LinearLayout.LayoutParams) rootView.findViewById(R.id.playerLayout).getLayoutParams()).weight = 61;
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((LinearLayout.LayoutParams) rootView.findViewById(R.id.titleLayout).getLayoutParams()).weight = 80;
				((LinearLayout.LayoutParams) rootView.findViewById(R.id.playerLayout).getLayoutParams()).weight = 20;
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				((LinearLayout.LayoutParams) rootView.findViewById(R.id.titleLayout).getLayoutParams()).weight = 60;
				((LinearLayout.LayoutParams) rootView.findViewById(R.id.playerLayout).getLayoutParams()).weight = 40;
			}
		}
	}

	public boolean isPlayerAdded() {
		return isPlayerAdded;
	}

	public void setPlayerAdded(boolean playerAdded) {
		isPlayerAdded = playerAdded;
	}

	/**
	 * Entering PiP switches to full screen if needed and remembers to undo it, resumes with true
	 * to skip the foreground check, and registers mReceiver for the action buttons. Leaving PiP
	 * undoes these steps. If the lifecycle is only CREATED (stopped), playback pauses; if it was
	 * set to play when ready, it resumes; otherwise isPiPExited blocks the next onResume from
	 * resuming.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode);
		try {
			isInPictureInPicture = isInPictureInPictureMode;
			if (isInPictureInPictureMode) {
				if (!isFullScreen) {
					enterFullScreen();
					isFullScreenResetNeeded = true;
				}
				resumeVideo(true);
				inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
				// A new receiver is made on each entry, replacing the field's previous value.
				mReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
								return;
							}

							// This is where we are called back from Picture-in-Picture action
							// items.
							final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
							switch (controlType) {
								case CONTROL_TYPE_PLAY:
									if (getActivity() != null) {
										try {
											// prepare() comes before play so a player that went
											// idle after an error can start again; the buttons
											// then switch to pause.
											inlineExoPlayer.getWhizVideoPlayer().getPlayer().prepare();
											inlineExoPlayer.getWhizVideoPlayer().getPlayer().setPlayWhenReady(true);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										List<RemoteAction> listRemoteActions = new ArrayList<>();
										listRemoteActions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
										listRemoteActions.add(setPipActions(CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
										listRemoteActions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
										mPictureInPictureParamsBuilder.setActions(listRemoteActions);
										getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
										inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
									}
									break;
								case CONTROL_TYPE_PAUSE:
									pauseVideo();
									if (getActivity() != null) {
										List<RemoteAction> listRemoteActions = new ArrayList<>();
										listRemoteActions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
										listRemoteActions.add(setPipActions(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
										listRemoteActions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
										mPictureInPictureParamsBuilder.setActions(listRemoteActions);
										getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
										inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
									}
									break;
								case CONTROL_TYPE_REWIND:
									inlineExoPlayer.getWhizVideoPlayer().getPlayer().seekBack();
									inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
									break;
								case CONTROL_TYPE_FORWARD:
									inlineExoPlayer.getWhizVideoPlayer().getPlayer().seekForward();
									inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
									break;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				};
				if (getActivity() != null) {
					getActivity().registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
				}
			} else {
				try {
					if (getActivity() != null) {
						getActivity().unregisterReceiver(mReceiver);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mReceiver = null;
				if (isFullScreenResetNeeded) {
					exitFullScreen();
					isFullScreenResetNeeded = false;
				}
				if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
					inlineExoPlayer.pauseVideo();
				} else if (inlineExoPlayer.getWhizVideoPlayer().getPlayer().getPlayWhenReady()) {
					resumeVideo(true);
				} else {
					isPiPExited=true;
				}
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPiP")
						.add(FBAnalytics.Param.PiP_ACTION, "ExitPiP")
						.add(FBAnalytics.Param.PiP_METHOD, "Home")
						.add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
						.add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
						.build());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Enters the activity's own PiP only while playback is set to play when ready, has not been
	 * handed to the PiP activity and is not in an ad. It uses a 16:9 window, the latest source
	 * hint and rewind/pause/forward buttons.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public void minimizeVideoPlayer() {
		try {
			if (getActivity() != null) {
				if (inlineExoPlayer != null && inlineExoPlayer.getWhizVideoPlayer() != null && inlineExoPlayer.getWhizVideoPlayer().getPlayWhenReady() && !isPiPButtonHit && !inlineExoPlayer.getWhizVideoPlayer().isPlayingAd()) {
					Rational aspectRatio = new Rational(16, 9);
					mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio);
					mPictureInPictureParamsBuilder.setSourceRectHint(sourceRectHint);
					List<RemoteAction> listRemoteActions = new ArrayList<>();

					if (inlineExoPlayer.getWhizVideoPlayer().getPlayWhenReady()) {
						listRemoteActions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
						listRemoteActions.add(setPipActions(CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
						listRemoteActions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
					} else {
						listRemoteActions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
						listRemoteActions.add(setPipActions(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
						listRemoteActions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
					}

					if (Build.VERSION.SDK_INT >= S) {
						mPictureInPictureParamsBuilder.setSeamlessResizeEnabled(true);
					}
					mPictureInPictureParamsBuilder.setActions(listRemoteActions);
					getActivity().enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());

					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPiP")
							.add(FBAnalytics.Param.PiP_ACTION, "EnterPiP")
							.add(FBAnalytics.Param.PiP_METHOD, "Home")
							.add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
							.add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
							.build());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag is set before anything else so pause paths leave playback alone during the handoff.
	 * The player is stored in the application before startActivity, so VideoPlayerPiPActivity can
	 * take it. Two receivers then wait for PIP_MODE_ENDED and PIP_ACTIVITY_ENDED.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public void playVideoInVideoPlayerActivityWithPiP() {
		try {
			if (getActivity() != null && UIUtils.checkPiPPermission(getActivity())) {
				isPiPButtonHit = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction("PIP_MODE_ENDED");
				pipEndReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if(getActivity() != null && intent.getAction().equalsIgnoreCase("PIP_MODE_ENDED")) {
							try {

								// Get the data from the intent extras
								boolean stillInPiP = intent.getBooleanExtra("STILL_IN_PIP", false);
								resumePosition = intent.getLongExtra("RESUME_POSITION", 0);
								resumeWindow = intent.getIntExtra("RESUME_WINDOW", 0);
								boolean isHomePressed = intent.getBooleanExtra("IS_HOME_PRESSED", false);

								// Playback stays paused after PiP if the extra asks for it or the
								// section front fragment is visible.
								boolean pauseVideo = intent.getBooleanExtra("PAUSE_VIDEO", false) || ((SectionFrontActivity) getActivity()).isSectionFrontFragmentVisible();
								// While the other activity reports it is still in PiP, the
								// receiver stays registered for later end broadcasts.
								if (!stillInPiP) {
									try {
										getActivity().unregisterReceiver(pipEndReceiver);

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								isPiPButtonHit=false;
								getActivity().runOnUiThread(() -> {

									setRunningInPiPMode(stillInPiP);

									// Each branch takes the player back into the small view,
									// clears it from the application and shows the mini player
									// again; they differ only in whether playback continues.
									if (pauseVideo) {
										inlineExoPlayer.switchPlayerView(vdoPlayer);
										((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
										((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
										inlineExoPlayer.pauseVideo();
									} else {
										Lifecycle.State state = getActivity().getLifecycle().getCurrentState();
										// When the host is resumed and playback was running, the
										// player is paused while its view is switched and then
										// resumed.
										if (state == Lifecycle.State.RESUMED && inlineExoPlayer.getWhizVideoPlayer().getPlayer().getPlayWhenReady()) {
											inlineExoPlayer.pauseVideo();
											inlineExoPlayer.switchPlayerView(vdoPlayer);
											((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
											((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
											inlineExoPlayer.resumeVideo();
										}else {
											inlineExoPlayer.switchPlayerView(vdoPlayer);
											((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
											((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
											inlineExoPlayer.pauseVideo();
											// After the home button, playback resumes 500 ms after
											// being paused.
											if (isHomePressed) {
												rootView.postDelayed(() -> {
													inlineExoPlayer.resumeVideo();
												}, 500);
											}
										}
									}

									setLayoutWeights();
								});

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
				getActivity().registerReceiver(pipEndReceiver, filter);
				((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.GONE, 0);
				Intent intent = new Intent(getActivity(), VideoPlayerPiPActivity.class);

				((MFApp) getActivity().getApplication()).setInlineVideoPlayer(inlineExoPlayer);
				getActivity().startActivity(intent);
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPiP")
						.add(FBAnalytics.Param.PiP_ACTION, "EnterPiP")
						.add(FBAnalytics.Param.PiP_METHOD, "In-App")
						.add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
						.add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
						.build());
				// Ends the handoff when the PiP activity closes: it can pause, takes the player
				// back and unregisters itself.
				IntentFilter filterActivity = new IntentFilter("PIP_ACTIVITY_ENDED");
				pipActivityEndReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							if (getActivity() != null) {
								getActivity().runOnUiThread(() -> {
									try {
										if (intent.getBooleanExtra("PAUSE_VIDEO", false)) {
											inlineExoPlayer.pauseVideo();
										}
										setRunningInPiPMode(false);
										isPiPButtonHit = false;
										inlineExoPlayer.switchPlayerView(vdoPlayer);
										((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
										((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
										getActivity().unregisterReceiver(pipActivityEndReceiver);
									} catch (Exception e) {
										e.printStackTrace();
									}

								});

							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
				getActivity().registerReceiver(pipActivityEndReceiver, filterActivity);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each request code (7 to 10) maps to one control. Extras do not make PendingIntents distinct,
	 * so reusing a request code would overwrite another button's control type.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	@NonNull
	public RemoteAction setPipActions(int controlType, int drawableId, String title, int requestCode) {
		final PendingIntent actionIntent = PendingIntent.getBroadcast(getActivity(),
				requestCode, new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
				FLAG_IMMUTABLE);
		final Icon icon = Icon.createWithResource(getActivity(), drawableId);
		return new RemoteAction(icon, title, title, actionIntent);
	}

	public boolean isRunningInPiPMode() {
		return isRunningInPiPMode;
	}

	public void setRunningInPiPMode(boolean runningInPiPMode) {
		isRunningInPiPMode = runningInPiPMode;
	}

	/**
	 * Safe to call before setup, since the button is null until setupVideoPlayer runs.
	 */
	private void updatePlayPauseAdButton(int iconResId) {
		try {
			if (btnPlayPauseAd != null) {
				btnPlayPauseAd.setImageResource(iconResId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	public boolean isPiPButtonHit() {
		return isPiPButtonHit;
	}

	/**
	 * After an error the PiP buttons change to rewind/play/forward, so play can prepare the player
	 * again.
	 */
	private void updatePiPPlayerIfPlayerError() {
		try {
			if (getActivity() != null) {
				List<RemoteAction> listRemoteActions = new ArrayList<>();
				listRemoteActions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
				listRemoteActions.add(setPipActions(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
				listRemoteActions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
				mPictureInPictureParamsBuilder.setActions(listRemoteActions);
				getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
				rootView.postDelayed(() -> {
					inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
				}, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True once an InlineVideoPlayer exists and has created its underlying player.
	 */
	private boolean isVideoPlayerNotNull() {
		return (inlineExoPlayer != null && inlineExoPlayer.getWhizVideoPlayer() != null);
	}


	private void setVideoPlayerControllersForSmallPlayer() {

	}
}
