/*
 * Plays the app's card sounds, answer sounds, card video and background music from the
 * application's expansion zip, through three inner managers that share the outer context. Each
 * manager casts that context to FlashCardsApplication, so the context passed in must be that
 * application. Sounds start asynchronously: a descriptor is loaded into a reused MediaPlayer, the
 * player starts when preparation ends, and the completion listener either chains a follow-up sound
 * or reports back. Playing flags are set in the prepared callback and cleared on completion or
 * failure, and they decide whether a player is stopped before reuse. Background music fades run on
 * Timer threads that step an integer volume.
 */
package com.vallavio.android.flashcards;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaManager {

    private static final String TAG = "MediaManager";
    private final BackgroundMediaManager backgroundMediaManager;
    private final CardsMediaManager cardsMediaManager;
    private final FindCardsMediaManager findCardsMediaManager;
    private Context context;

    public MediaManager(Context context) {
        // Assigned before the managers are built because the BackgroundMediaManager constructor
        // calls initBackgroundPlayer, which reads this field. With a null context that call would
        // throw inside its own try, log the error and leave the background player null.
        this.context = context;
        backgroundMediaManager = new BackgroundMediaManager(context);
        cardsMediaManager = new CardsMediaManager(context);
        findCardsMediaManager = new FindCardsMediaManager(context);
    }

    public BackgroundMediaManager getBackgroundMediaManager() {
        return backgroundMediaManager;
    }

    public CardsMediaManager getCardsMediaManager() {
        return cardsMediaManager;
    }

    public FindCardsMediaManager getFindCardsMediaManager() {
        return findCardsMediaManager;
    }

    /**
     * Plays answer feedback and card sounds on one reused MediaPlayer, so starting any sound cuts
     * off the one in progress.
     */
    public class FindCardsMediaManager {

        private static final String WRONG = "game_wrong";
        private static final String CORRECT = "game_correct";
        private static final String WRONG_ALTERNATIVE = "game_wrong_alt";
        private static final String CORRECT_ALTERNATIVE = "game_correct_alt";

        private FlashCardsApplication application;
        private MediaPlayer findCardsPlayer;
        /**
         * True only between the prepared callback and completion or a failure; every play path
         * shares it.
         */
        private boolean isFindCardsPlayerPlaying = false;

        public FindCardsMediaManager(Context context) {
            application = (FlashCardsApplication) context;
            findCardsPlayer = new MediaPlayer();
        }

        public void playCorrectAnswer() {
            playAnswer(true);
        }

        public void playWrongAnswer() {
            playAnswer(false);
        }

        /**
         * If extra sounds are enabled and a second descriptor was given, it plays once the main
         * one completes. If the main sound fails to start, the error is only logged and the second
         * sound never plays.
         */
        public void playMainSound(final AssetFileDescriptor mainAssetFileDescriptor, final AssetFileDescriptor additionalAssetFileDescriptor) {
            try {
                playSound(mainAssetFileDescriptor, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isFindCardsPlayerPlaying = false;
                        // The setting is read when the main sound completes, not when the call is
                        // made, so a change during playback still counts.
                        if (application.isAddSoundsEnabled()) {
                            if(additionalAssetFileDescriptor != null){
                                playAdditionalSound(additionalAssetFileDescriptor);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                isFindCardsPlayerPlaying = false;
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Plays on the same player as the main sound; its completion ends the chain by clearing
         * the flag.
         */
        private void playAdditionalSound(final AssetFileDescriptor assetFileDescriptor) {
            try {
                playSound(assetFileDescriptor, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isFindCardsPlayerPlaying = false;
                    }
                });
            } catch (Exception e) {
                isFindCardsPlayerPlaying = false;
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Picks the correct or wrong clip, from the alternative set when that setting is on, under
         * the expansion's voices folder. For example, a correct answer with alternatives on tries
         * the xapk name followed by voices/game_correct_alt.aac, and then the .mp3 name when the
         * .aac entry is absent.
         */
        private void playAnswer(boolean correctAnswer) {
            String path;
            if (application.isAlternativeSoundCorrectEnabled()) {
                path = application.getXapkName() + "voices/" + (correctAnswer ? CORRECT_ALTERNATIVE : WRONG_ALTERNATIVE) + ".aac";
            } else {
                path = application.getXapkName() + "voices/" + (correctAnswer ? CORRECT : WRONG) + ".aac";
            }
            // The same lookup runs again below, so the descriptor found here is closed; when both
            // formats are missing the descriptor is null and playSound throws, which is caught and
            // logged.
            AssetFileDescriptor found = application.getExpansionFile().getAssetFileDescriptor(path);
            if (found == null) {
                if (application.isAlternativeSoundCorrectEnabled()) {
                    path = application.getXapkName() + "voices/" + (correctAnswer ? CORRECT_ALTERNATIVE : WRONG_ALTERNATIVE) + ".mp3";
                } else {
                    path = application.getXapkName() + "voices/" + (correctAnswer ? CORRECT : WRONG) + ".mp3";
                }
            }
            try {
                if (found != null) found.close();
                AssetFileDescriptor assetFileDescriptor = application.getExpansionFile().getAssetFileDescriptor(path);
                playSound(assetFileDescriptor, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isFindCardsPlayerPlaying = false;
                    }
                });
            } catch (Exception e) {
                isFindCardsPlayerPlaying = false;
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Returns before playback begins, because the flag only turns true in onPrepared. A null
         * descriptor is rejected before the player is touched, so the current sound keeps playing.
         * Each call replaces the completion listener, so only the latest caller is notified.
         */
        private void playSound(AssetFileDescriptor assetFileDescriptor, final MediaPlayer.OnCompletionListener onCompletionListener) throws Exception {
            if (assetFileDescriptor == null) {
                throw new NullPointerException("File description is empty");
            }
            // Stop is issued only when the flag says a sound started; reset then returns the
            // player to the idle state from any state, which setDataSource requires.
            if (isFindCardsPlayerPlaying) {
                findCardsPlayer.stop();
            }
            findCardsPlayer.reset();
            findCardsPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Offset and length limit playback to the entry's own bytes inside the zip file that
            // the descriptor points into.
            findCardsPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            findCardsPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    isFindCardsPlayerPlaying = true;

                }
            });

            findCardsPlayer.setOnCompletionListener(onCompletionListener);
            findCardsPlayer.prepareAsync();
            // The descriptor is owned and closed here, so callers must not use it after passing it
            // in.
            assetFileDescriptor.close();
        }
    }

    /**
     * Keeps separate players for the looping card video and for card sounds, so a sound can play
     * over the video. A sound sequence ends by calling the caller's Handler.Callback with a null
     * message.
     */
    public class CardsMediaManager {

        private FlashCardsApplication application;

        private MediaPlayer videoPlayer;
        private MediaPlayer mainSoundPlayer;

        private boolean isVideoPlaying = false;
        private boolean isMainSoundPlaying = false;


        public CardsMediaManager(Context context) {
            application = (FlashCardsApplication) context;

            videoPlayer = new MediaPlayer();
            mainSoundPlayer = new MediaPlayer();
        }

        /**
         * Prepares synchronously and starts a looping video on the given surface. The player is
         * not reset here, so releaseVideoPlayer must run before a second call, because
         * setDataSource is accepted only in the idle state that reset returns to.
         */
        public void playVideo(AssetFileDescriptor assetFileDescriptor, SurfaceHolder surfaceHolder) {
            try {
                videoPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                videoPlayer.setDisplay(surfaceHolder);
                videoPlayer.setScreenOnWhilePlaying(true);
                // A looping player never reaches completion, so isVideoPlaying stays true until
                // releaseVideoPlayer.
                videoPlayer.setLooping(true);

                videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("Video onError: code " + what + " extra " + extra));
                        return false;
                    }
                });

                videoPlayer.prepare();
                videoPlayer.start();
                // Set only after start returns; an IOException from setDataSource or prepare
                // leaves it false.
                isVideoPlaying = true;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                isVideoPlaying = false;
            }
        }

        /**
         * The callback fires once the main sound, and the additional one if it is played, has
         * completed. When the additional sound plays, the call to the callback moves to its
         * completion. If starting the main sound throws, the error is reported and the callback is
         * never called.
         */
        public void playMainSound(final AssetFileDescriptor mainAssetFileDescriptor, final AssetFileDescriptor additionalAssetFileDescriptor, final Handler.Callback callback) {
            try {
                playSound(mainAssetFileDescriptor, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isMainSoundPlaying = false;
                        if (application.isAddSoundsEnabled()) {
                            if (additionalAssetFileDescriptor != null) {
                                playAdditionalSound(additionalAssetFileDescriptor, callback);
                            } else {
                                callback.handleMessage(null);
                            }
                        } else if (additionalAssetFileDescriptor == null) {
                            callback.handleMessage(null);
                        } else {
                            callback.handleMessage(null);
                        }
                    }
                });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "play main sound error", e);
            }
        }

        private void playAdditionalSound(final AssetFileDescriptor assetFileDescriptor, final Handler.Callback callback) {
            try {
                playSound(assetFileDescriptor, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isMainSoundPlaying = false;
                        callback.handleMessage(null);
                    }
                });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "play additional sound error", e);
            }
        }

        /**
         * Unlike FindCardsMediaManager.playSound, a null descriptor is not an error: the player is
         * still stopped and reset, which silences the current sound. Nothing is then prepared, so
         * no completion fires and the playMainSound callback is never reached.
         */
        private void playSound(AssetFileDescriptor assetFileDescriptor, MediaPlayer.OnCompletionListener onCompletionListener) throws IOException {
            if (isMainSoundPlaying) {
                mainSoundPlayer.stop();
            }
            mainSoundPlayer.reset();
            if (assetFileDescriptor != null) {
                mainSoundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mainSoundPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());

                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener; a failed clip therefore still moves the chain
                // forward to the callback.
                mainSoundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("onError: code " + what + " extra " + extra));
                        return false;
                    }
                });

                mainSoundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        isMainSoundPlaying = true;
                    }
                });
                mainSoundPlayer.setOnCompletionListener(onCompletionListener);
                // Closed before prepareAsync; as with the answer sounds, the caller gives up the
                // descriptor.
                assetFileDescriptor.close();

                // prepareAsync can throw IllegalStateException; report it instead of crashing
                try {
                    mainSoundPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        /**
         * Only resets the player to idle; the same MediaPlayer object is reused for later sounds.
         * Clearing the flag stops the next playSound from calling stop, which MediaPlayer does not
         * accept in the idle state.
         */
        public void releaseSoundPlayers() {
            mainSoundPlayer.reset();
            isMainSoundPlaying = false;
        }

        public void releaseVideoPlayer() {
            videoPlayer.reset();
            isVideoPlaying = false;
        }

        /**
         * The flag stays set, so the next playSound calls stop again, which MediaPlayer accepts on
         * a player that is already stopped.
         */
        public void stopSounds() {
            if (isMainSoundPlaying) {
                mainSoundPlayer.stop();
            }
        }

        public boolean isVideoPlaying() {
            return isVideoPlaying;
        }
    }

    /**
     * Plays looping background music and fades it with daemon Timer tasks that step an integer
     * volume by one per tick. Each fade first cancels the timer held in the field and then
     * installs its own. isReduced remembers the lowered level of 70, so playBackground fades back
     * to it rather than to full volume.
     */
    public class BackgroundMediaManager {

        private static final int FADE_TIME = 1000;
        private static final float FLOAT_VOLUME_MAX = 1;
        private static final float FLOAT_VOLUME_MIN = 0;
        private static final int INT_VOLUME_MAX = 100;
        private static final int INT_VOLUME_MIN = 0;
        private static final int VOLUME_CHANGE = 30;
        /**
         * Integer level from 0 to 100 that updateVolume turns into the player's float volume;
         * fades write it from the timer thread.
         */
        public int volume;
        /**
         * Works out to 100 - 30 = 70, the lowered level used while isReduced is true.
         */
        private final int INT_VOLUME_REDUCED = (INT_VOLUME_MAX - VOLUME_CHANGE);
        private MediaPlayer backgroundPlayer;
        private Timer timer;
        private boolean isBackgroundMusicPlaying = false;
        private boolean isReduced = false;
        private boolean paused = true;
        private FlashCardsApplication application;

        public BackgroundMediaManager(Context context) {
            application = (FlashCardsApplication) context;
            initBackgroundPlayer();
        }

        /**
         * True once a MediaPlayer object exists, even if loading or preparing it then failed. It
         * stays false only when the expansion file could not be read before the player was built.
         */
        public boolean isInitialized() {
            return backgroundPlayer != null;
        }

        /**
         * Loads the looping track, trying .aac first and .mp3 when that entry is missing, and
         * prepares it without starting it. The local application is cast from the outer context,
         * not taken from the field.
         */
        public void initBackgroundPlayer() {
            FlashCardsApplication application = (FlashCardsApplication) context;
            try {
                ZipResourceFile expansionFile = application.getExpansionFile();
                AssetFileDescriptor backgroundFile = expansionFile.getAssetFileDescriptor(application.getXapkName() + "music/easy_ukulele-long-loop.aac");
                // If both entries are missing, backgroundFile stays null and setDataSource throws
                // below; the inner catch logs it and leaves an unprepared player in place.
                if (backgroundFile == null) {
                    backgroundFile = expansionFile.getAssetFileDescriptor(application.getXapkName() + "music/easy_ukulele-long-loop.mp3");
                }
                try {
                    backgroundPlayer = new MediaPlayer();
                    backgroundPlayer.setLooping(true);
                    backgroundPlayer.setDataSource(
                            backgroundFile.getFileDescriptor(),
                            backgroundFile.getStartOffset(),
                            backgroundFile.getLength()
                    );
                    // Closed before prepare, which may throw; the player keeps its own copy of the
                    // descriptor from setDataSource.
                    backgroundFile.close();

                    // Synchronous, so play and increaseVolume can call start straight away without
                    // waiting for a callback.
                    backgroundPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "initBackgroundPlayer: " + e.getMessage());
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Builds a new player in place of the current one and starts it when asynchronous
         * preparation ends. No updateVolume is applied to it, so it plays at the player's default
         * volume until the next fade.
         */
        public void initAndStartBackgroundPlayer() {
            FlashCardsApplication application = (FlashCardsApplication) context;
            try {
                ZipResourceFile expansionFile = application.getExpansionFile();
                if (expansionFile == null) {
                    return;
                }
                AssetFileDescriptor backgroundFile = expansionFile.getAssetFileDescriptor(application.getXapkName() + "music/easy_ukulele-long-loop.aac");
                if (backgroundFile == null) {
                    backgroundFile = expansionFile.getAssetFileDescriptor(application.getXapkName() + "music/easy_ukulele-long-loop.mp3");
                }
                try {
                    backgroundPlayer = new MediaPlayer();
                    backgroundPlayer.setLooping(true);
                    backgroundPlayer.setDataSource(
                            backgroundFile.getFileDescriptor(),
                            backgroundFile.getStartOffset(),
                            backgroundFile.getLength()
                    );
                    backgroundPlayer.prepareAsync();
                    backgroundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            Log.i(TAG, "initAndStartBackgroundPlayer");
                        }
                    });
                    backgroundFile.close();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    Log.i(TAG, "initBackgroundPlayer: " + e.getMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        /**
         * The isReduced guard makes repeated calls do nothing, so a second call does not restart
         * the fade from full volume.
         */
        public void reduceVolume() {
            if (!isReduced) {
                reduceVolume(FADE_TIME);
                isReduced = true;
            }
        }

        /**
         * Does nothing unless the volume was lowered, so it cannot push the volume up from an
         * unlowered state.
         */
        public void increaseVolume() {
            if (isReduced) {
                increaseVolume(FADE_TIME);
                isReduced = false;
            }
        }

        /**
         * Fades in from silence over about a second, up to 70 while lowered and up to 100
         * otherwise.
         */
        public void playBackground() {
            Log.i(TAG, "playBackground: " + isReduced);
            if (isReduced) {
                play(FADE_TIME, INT_VOLUME_REDUCED);
            } else {
                play(FADE_TIME);
            }
        }

        /**
         * Fades out from the current level and pauses the player at 0; the player is neither
         * stopped nor released.
         */
        public void stopBackground() {
            pause(FADE_TIME);
            Log.i(TAG, "stopBackground");
        }

        /**
         * Fades from 70 to 100: 1000 ms / 100 = 10 ms per step, about 300 ms in total. The timer
         * replaces any running fade and is cancelled by play or pause.
         */
        private void increaseVolume(int durationMillis) {
            if (durationMillis > 0) {
                volume = INT_VOLUME_REDUCED;
            } else {
                volume = INT_VOLUME_MAX;
            }
            updateVolume(0);
            // Starts a player that is not running, so raising the volume also resumes music that
            // was paused.
            if (backgroundPlayer != null && !backgroundPlayer.isPlaying()) {
                backgroundPlayer.start();
            }
            if (durationMillis > 0) {
                if (this.timer != null) this.timer.cancel();
                // The task runs on this daemon timer's own thread. It captures this local timer,
                // so it cancels its own timer even after the field has been replaced.
                final Timer timer = new Timer(true);
                this.timer = timer;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        updateVolume(1);
                        if (volume == INT_VOLUME_MAX) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };
                // 1000 / 100 gives 10 ms per step. The guard matters for durations under 100 ms,
                // because Timer.schedule throws IllegalArgumentException for a period of 0.
                int delay = durationMillis / (INT_VOLUME_MAX);
                //Adjust repeat rate
                if (delay == 0) delay = 1;
                timer.schedule(timerTask, delay, delay);
            }
        }

        /**
         * Fades from 100 down to 70, one step every 10 ms. It does not start the player. Like
         * increaseVolume, it replaces any running fade.
         */
        private void reduceVolume(int durationMillis) {
            // The level first jumps to 100, whatever it was, and then steps down, so a reduce
            // during a fade-in starts from full volume.
            if (durationMillis > 0) {
                volume = INT_VOLUME_MAX;
            } else {
                volume = INT_VOLUME_REDUCED;
            }
            updateVolume(0);
            if (durationMillis > 0) {
                if (this.timer != null) this.timer.cancel();
                final Timer timer = new Timer(true);
                this.timer = timer;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        updateVolume(-1);
                        // Stops at exactly 70: 30 steps of 10 ms, about 300 ms.
                        if (volume == INT_VOLUME_REDUCED) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };
                int delay = durationMillis / (INT_VOLUME_MAX);
                //Adjust repeat rate
                if (delay == 0) delay = 1;
                timer.schedule(timerTask, delay, delay);
            }
        }

        /**
         * Adds change, clamps the result to 0..100, then maps it to a logarithmic float: 0 gives
         * 0, 70 gives 1 - ln 30 / ln 100, about 0.26, and 99 gives 1. At 100, log 0 is negative
         * infinity, so the expression becomes positive infinity and the clamp brings it to 1. A
         * change of 0 just reapplies the current level.
         */
        private void updateVolume(int change) {
            //increment or decrement depending on type of fade
            volume = volume + change;

            //ensure volume within boundaries
            if (volume < INT_VOLUME_MIN) volume = INT_VOLUME_MIN;
            else if (volume > INT_VOLUME_MAX) volume = INT_VOLUME_MAX;

            //convert to a logarithmic float volume
            float floatVolume = 1 - ((float) Math.log(INT_VOLUME_MAX - volume) / (float) Math.log(INT_VOLUME_MAX));

            //ensure float volume within boundaries
            if (floatVolume < FLOAT_VOLUME_MIN) floatVolume = FLOAT_VOLUME_MIN;
            else if (floatVolume > FLOAT_VOLUME_MAX) floatVolume = FLOAT_VOLUME_MAX;

            //set player to float volume value
            if (backgroundPlayer != null) backgroundPlayer.setVolume(floatVolume, floatVolume);
        }

        /**
         * Fades in from 0 to 100 in steps of 10 ms, about one second. Any running fade is
         * cancelled and the player paused first. A player that is still playing is paused and
         * started again, so it carries on from its current position. With a zero duration the
         * volume goes straight to 100 and no timer is made.
         */
        private void play(int durationMillis) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                if (backgroundPlayer != null) backgroundPlayer.pause();
            }
            if (backgroundPlayer != null) {
                if (durationMillis > 0) {
                    volume = INT_VOLUME_MIN;
                } else {
                    volume = INT_VOLUME_MAX;
                }
                updateVolume(0);
                if (!backgroundPlayer.isPlaying()) {
                    backgroundPlayer.start();
                } else {
                    backgroundPlayer.pause();
                    backgroundPlayer.start();
                }
                paused = false;

                if (durationMillis > 0) {
                    timer = new Timer(true);
                    TimerTask timerTask = new TimerTask() {
                        public void run() {
                            updateVolume(1);
                            if (volume == INT_VOLUME_MAX) {
                                timer.cancel();
                                timer.purge();
                            }
                        }
                    };
                    // 1000 / 100 = 10 ms between the 100 steps.
                    int delay = durationMillis / INT_VOLUME_MAX;
                    if (delay == 0) delay = 1; //Adjust repeat rate
                    timer.schedule(timerTask, delay, delay);
                }
            }
        }

        /**
         * Fades in from 0 until volume equals maxVolume. The stop test uses ==, so it relies on
         * single steps of +1 starting below maxVolume. Without a player it only cancels the fade.
         */
        private void play(int durationMillis, final int maxVolume) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                if (backgroundPlayer != null) backgroundPlayer.pause();
            }
            if (backgroundPlayer == null) return;
            if (durationMillis > 0) {
                volume = INT_VOLUME_MIN;
            } else {
                volume = INT_VOLUME_MAX;
            }
            updateVolume(0);
            if (!backgroundPlayer.isPlaying()) {
                backgroundPlayer.start();
            } else {
                paused = false;
            }
            if (durationMillis > 0) {
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        updateVolume(1);
                        if (volume == maxVolume) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };
                // Spreads the fade over maxVolume steps: 1000 / 70 = 14 ms each, about 980 ms to
                // reach 70.
                int delay = durationMillis / maxVolume;
                if (delay == 0) delay = 1; //Adjust repeat rate
                timer.schedule(timerTask, delay, delay);
            }
        }

        /**
         * Fades out from the current level: 100 steps of 10 ms from full volume, or 700 ms from
         * the lowered 70. Only the last step pauses the player, so with a zero duration nothing
         * pauses it.
         */
        private void pause(int durationMillis) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            // Reapplies the current level after the old fade is cancelled, so the new fade starts
            // from it.
            updateVolume(0);
            paused = true;
            if (durationMillis > 0) {
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        updateVolume(-1);
                        // Because updateVolume clamps at 0, a volume that is already 0 reaches
                        // this branch on the first tick and pauses at once.
                        if (volume == INT_VOLUME_MIN) {
                            if (backgroundPlayer != null && backgroundPlayer.isPlaying())
                                backgroundPlayer.pause();
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };
                int delay = durationMillis / INT_VOLUME_MAX;
                if (delay == 0) delay = 1; //Adjust repeat rate
                timer.schedule(timerTask, delay, delay);
            }
        }
    }
}
