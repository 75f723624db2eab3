/*
 * Base activity for the main menu screen: it goes fullscreen, then builds the menu only once
 * storage access is settled, either because the expansion file is already writable or because
 * storage permissions are granted. If permission is denied, a dialog sends the user to the app's
 * system settings, and two flags let onResume run the check again on return. initViews inflates
 * the layout and then calls the subclass hooks: initProposition (after a remote config fetch),
 * initSetsView and initGamesView, plus the shared settings and report-problem grid. Settings and
 * report actions open only through a parental gate. The class also records the install referrer
 * once per install and offers in-app review and tutorial helpers to subclasses.
 */
package com.vallavio.android.flashcards.main_menu

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.vending.expansion.downloader.Helpers
import com.vallavio.android.flashcards.FlashCardsApplication
import com.vallavio.android.flashcards.MusicAbstractActivity
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.SharedPreferencesManager
import com.vallavio.android.flashcards.about.AboutUtils
import com.vallavio.android.flashcards.about.SettingsActivity
import com.vallavio.android.flashcards.main_menu.adapters.MenuAdditionalsAdapter
import com.vallavio.android.flashcards.main_menu.models.ItemClickListener
import com.vallavio.android.flashcards.main_menu.models.MenuCardAdditionalItem
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog
import com.vallavio.android.flashcards.sets.SetsActivity
import com.vallavio.android.flashcards.tutorial.TutorialFragment
import com.vallavio.android.flashcards.util.AnalyticsUtil
import com.vallavio.android.flashcards.util.TutorialUtils
import com.vallavio.android.flashcards.util.Utils

abstract class MainMenuAbstractActivity : MusicAbstractActivity() {

    companion object {
        const val IS_RETURN = "IS_RETURN"

        /**
         * Runs when the class is first loaded, before any instance exists, so vector drawables
         * from resources work in every menu layout.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Set to true when the user is sent to system settings; no code in this class reads it.
     */
    @JvmField
    var isFirstVisit: Boolean = false
    /**
     * Set by the permission dialog's positive button and consumed by onResume, so the permission
     * check runs again once after the user returns from settings.
     */
    @JvmField
    var tryEnableInSettings: Boolean = false
    /**
     * Stays null until initViews finds the offer view; subclasses use it in initProposition.
     */
    @JvmField
    var imageProposition: CardView? = null

    /**
     * Below API 23, or when nothing needs requesting, the views are built at once; otherwise
     * building waits for onRequestPermissionsResult.
     */
    private fun tryAskPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !requirePermissions()) {
            initViews()
        }
    }

    /**
     * Returns true only when a system permission request was actually started; a writable
     * expansion file skips the request entirely.
     */
    private fun requirePermissions(): Boolean {
        if (Helpers.canWriteOBBFile(this)) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions: Array<String> = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val requiredPermissions: ArrayList<String> = arrayListOf<String>()
            // Only missing permissions are requested, e.g. if read is granted and write is not,
            // just write is asked for.
            for (permission: String in permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    requiredPermissions.add(permission)
                }
            }
            if (requiredPermissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, requiredPermissions.toTypedArray(), 100)
                return true
            }
        }
        return false
    }

    /**
     * Connects asynchronously; the install is logged only the first time a successful connection
     * reads the referrer, and later launches skip logging once the install is marked as tracked.
     */
    fun initReferrerClient() {
        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val referrerDetails  = referrerClient.installReferrer
                            val sharedPref: SharedPreferencesManager = SharedPreferencesManager.getInstance()
                            if (!sharedPref.isAppInstallTracked()) {
                                // A null or empty referrer skips logging, but the install is still
                                // marked as tracked below.
                                if (referrerDetails != null && !TextUtils.isEmpty(referrerDetails.installReferrer)) {
                                    val referrerParams: Map<String, String> = Utils.getHashMapFromQuery(referrerDetails.installReferrer)
                                    AnalyticsUtil.getInstance().logNewInstall(referrerParams)
                                }
                                // Kept outside the referrer check so installs without a referrer
                                // are also marked and never re-examined.
                                sharedPref.trackInstall()
                            }
                            // Any exception from reading or parsing the referrer is swallowed, so
                            // tracking can never break startup.
                        } catch (e: Exception) {
                            // Ignore all exception
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                    }
                }
                // Ends the connection after every response code, including the ones with empty
                // branches.
                referrerClient.endConnection()
            }

            // A disconnect is not retried; referrer tracking simply waits for a later launch.
            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Starts true and is ANDed with each result, so a single denial fails the whole request,
        // and an empty result array, as on a cancelled request, counts as granted.
        var granted: Boolean = true
        for (grantResult: Int in grantResults) {
            granted = granted and (grantResult == PackageManager.PERMISSION_GRANTED)
        }
        if (granted) {
            initViews()
        } else {
            // Positive opens this app's system settings page and flags a re-check for onResume;
            // negative closes the activity, so the menu is never built without storage access.
            val permissionAlert: AlertDialog.Builder = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_alert_title))
                    .setMessage(getString(R.string.permission_alert_body))
                    .setPositiveButton(getString(R.string.permission_alert_ok)) { dialog: DialogInterface?, which: Int ->
                        tryEnableInSettings = true
                        isFirstVisit = true
                        val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // The "package:" URI with this app's package name selects its own details
                        // page.
                        intent.data = Uri.parse("package:" + packageName)
                        startActivity(intent)
                    }
                    .setNegativeButton(getString(R.string.permission_alert_close)) { dialog: DialogInterface?, which: Int -> finish() }
            permissionAlert.create().show()
        }
    }

    /**
     * Builds a fixed two-item grid, settings and report problem, sharing one background colour;
     * each item's action runs only after the parental gate is passed.
     */
    fun initAdditionalView() {
        val rv: RecyclerView = findViewById(R.id.rvAdditional)
        val additionals: ArrayList<MenuCardAdditionalItem> = ArrayList()
        additionals.add(MenuCardAdditionalItem(R.drawable.ic_menu_settings, ContextCompat.getColor(this, R.color.settings_bg),
                getString(R.string.settings),
                object : ItemClickListener {
                    override fun onClick() {
                        showParentalGate {
                            val intent: Intent = Intent(this@MainMenuAbstractActivity, SettingsActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }))
        additionals.add(MenuCardAdditionalItem(R.drawable.ic_menu_notify,
                ContextCompat.getColor(this, R.color.settings_bg),
                getString(R.string.report_problem),
                object : ItemClickListener {
                    override fun onClick() {
                        showParentalGate {
                            AboutUtils.startReportEmailIntent(this@MainMenuAbstractActivity)
                        }
                    }
                }))
        val adapter: MenuAdditionalsAdapter = MenuAdditionalsAdapter(additionals)
        rv.setHasFixedSize(true)
        rv.adapter = adapter
        setLayoutManager(rv)
    }

    /**
     * The column count comes from the RecyclerView's tag in the layout, e.g. tag "3" gives a
     * three-column grid and no tag gives one column.
     */
    fun setLayoutManager(view: RecyclerView) {
        val spanCount: Int = if (view.tag != null) {
            (view.tag as String).toInt()
        } else {
            1
        }
        val gridLayoutManager: GridLayoutManager = GridLayoutManager(this, spanCount)
        view.layoutManager = gridLayoutManager
        view.setHasFixedSize(true)
    }

    /**
     * The action is not run directly; it is handed to the gate dialog, which decides when to call
     * it.
     */
    fun showParentalGate(action: () -> Unit) {
        val parentalGate: ParentGateDialog = ParentGateDialog { action() }
        parentalGate.show(supportFragmentManager, "Parental gate")
    }

    /**
     * Called from remoteConfigFetchAndInitProposition, either after the fetch completes or at once
     * if config was already fetched in this process.
     */
    abstract fun initProposition()

    /**
     * Called by initViews after initSetsView.
     */
    abstract fun initGamesView()

    /**
     * Called by initViews before initGamesView.
     */
    abstract fun initSetsView()

    abstract fun checkReview()

    /**
     * The main tutorial takes priority over the update tutorial, and a list is chosen only if its
     * resource array is non-empty, e.g. main flagged but empty with update flagged gives the
     * update array; -1 means nothing is shown.
     */
    fun showTutorial() {
        val isShow: Boolean = TutorialUtils.isTutorialVisible(this)
        val isShowUpdate: Boolean = TutorialUtils.isTutorialUpdateVisible(this)
        if (isShow || isShowUpdate) {
            val tutorialTypedArray: TypedArray = this.resources.obtainTypedArray(R.array.tutorial_array)
            val tutorialUpdateTypedArray: TypedArray = this.resources.obtainTypedArray(R.array.tutorial_update_array)
            val arrayId: Int
            if (isShow && tutorialTypedArray.length() > 0) {
                arrayId = R.array.tutorial_array
            } else if (isShowUpdate && tutorialUpdateTypedArray.length() > 0) {
                arrayId = R.array.tutorial_update_array
            } else {
                arrayId = -1
            }
            // Both TypedArrays are needed only for their lengths, so they are recycled before the
            // fragment is shown.
            tutorialTypedArray.recycle()
            tutorialUpdateTypedArray.recycle()
            if (arrayId != -1) {
                TutorialFragment.newInstance(arrayId).show(supportFragmentManager, "signature")
            }
        }
    }

    fun startSetsActivity(setType: Int) {
        this.navigationStart(1)
        val intent = Intent(this, SetsActivity::class.java)
        // CLEAR_TOP together with finish() removes the menu from the back stack; the set type
        // travels under the "cardsets" extra.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("cardsets", setType)
        startActivity(intent)
        finish()
    }

    /**
     * Two chained async steps: fetch ReviewInfo, then launch the review flow with it; if the first
     * step fails nothing happens and the app is not marked as reviewed.
     */
    fun requestReview() {
        val manager: ReviewManager = ReviewManagerFactory.create(this)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
            override fun onComplete(task: Task<ReviewInfo>) {
                if (task.isSuccessful) {
                    Log.d("Flash Cards", "ReviewInfo received")
                    val reviewInfo: ReviewInfo = task.result
                    val flow: Task<Void> = manager.launchReviewFlow(this@MainMenuAbstractActivity, reviewInfo)
                    flow.addOnCompleteListener(object : OnCompleteListener<Void> {
                        // onComplete fires whatever the flow's outcome, so the review is logged
                        // and the app marked reviewed even if the user did not rate.
                        override fun onComplete(flowTask: Task<Void>) {
                            Log.d("Flash Cards", "ReviewInfo done")
                            AnalyticsUtil.getInstance().logInAppReview()
                            val sharedPref: SharedPreferencesManager = SharedPreferencesManager.getInstance()
                            sharedPref.setAppReviewed()
                        }
                    })
                }
            }
        })
    }

    /**
     * The fetched flag lives on the application object, so the fetch happens at most once per
     * process and later menu openings go straight to initProposition.
     */
    fun remoteConfigFetchAndInitProposition() {
        if (!FlashCardsApplication.getInstance().mFirebaseRemoteConfigFetched) {
            try {
                FlashCardsApplication.getInstance().mFirebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(this,
                                object : com.google.android.gms.tasks.OnCompleteListener<Boolean> {
                                    override fun onComplete(task: com.google.android.gms.tasks.Task<Boolean>) {
                                        // Set in onComplete, which also runs on a failed fetch, so
                                        // a failure is not retried and initProposition uses
                                        // whatever config is active.
                                        FlashCardsApplication.getInstance().mFirebaseRemoteConfigFetched = true
                                        initProposition()
                                        Log.d("Flash Cards", "RemoteConfig fetched success")
                                    }
                                })
            } catch (e: java.lang.NullPointerException) {
                Log.e("Flash Cards", "RemoteConfig Fetch NullPointerException")
                AnalyticsUtil.getInstance().logRemoteConfig("Fetch NullPointerException")
            }
        } else {
            initProposition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("Flash Cards", "Main menu activity has been launched.")
        // Window features must be requested before any content view is set, which here happens
        // later in initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        tryAskPermissions()

        // Referrer setup runs whatever the permission outcome, in its own try so a failure cannot
        // abort activity creation.
        try {
            initReferrerClient()
        } catch (e: Exception) {
            Log.e("Error", e.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        if (tryEnableInSettings) {
            // Cleared before re-checking so the check runs once per return from settings, not on
            // every resume.
            tryEnableInSettings = false
            tryAskPermissions()
        }
    }

    /**
     * The content view is set first because every findViewById below depends on it, and
     * imageProposition is assigned before the remote config call, whose else branch can call
     * initProposition synchronously.
     */
    open fun initViews() {
        setContentView(R.layout.activity_main_menu)
        imageProposition = findViewById(R.id.offerView)
        Log.i("Flash Cards", "Application build: " + Build.BRAND)
        remoteConfigFetchAndInitProposition()
        initSetsView()
        initGamesView()
        initAdditionalView()
        // Makes the volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }
}
