/*
 * Builds the app's settings screen in code and gives the rest of the app static readers for the
 * same SharedPreferences keys. onCreate starts the analytics tracker and then calls
 * createPreferenceHierarchy. That method assembles categories of list, checkbox, edit-text and
 * plain preferences, each bound to one key constant, so the framework stores their values in the
 * default shared preferences. Change listeners rewrite summaries by hand, and two plain items send
 * clicks to onPreferenceClick, which either opens a managed confirm dialog from onCreateDialog or
 * starts the notification settings screen. The static getters map the stored strings back to
 * booleans, ints or text and fall back to defaults when a value is missing or unrecognised.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.alarm.NotificationSetting;
import com.syledor.tapatalkouthub.directory.SearchDirectorySuggestionProvider;
import com.syledor.tapatalkouthub.util.CustomTracker;

/**
 * The activity is its own click listener, so the clear-history and notification items share
 * onPreferenceClick and are told apart by key.
 */
public class TapPreferenceActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {

    /**
     * These string constants are the SharedPreferences keys used both by the widgets built below
     * and by the static getters, so widget and reader always meet on the same key; renaming one
     * orphans any value already stored under the old key.
     */
    public final static String PREFERENCE = "com.syledor.tapatalkouthub.activity.prefernece";
    public final static String UPLOADQUALITYPREF = "com.syledor.tapatalkouthub.activity.prefernece.uploadquality";
    public final static String SIGNPREFENCE = "com.syledor.tapatalkouthub.activity.prefernece.signature";
    /**
     * A flag, not a user-visible setting: it is written true the first time the 24-hour checkbox
     * changes, and until then is24TimeFormat follows the system clock setting instead of
     * TIMEFORMAT.
     */
    public final static String TIMEFORMATDEFAULT = "com.syledor.tapatalkouthub.activity.prefernece.default";
    public final static String TIMEFORMAT = "com.syledor.tapatalkouthub.activity.prefernece.timeformat";
    public final static String DOWNLOADLOCATION = "com.syledor.tapatalkouthub.activity.prefernece.download";
    public final static String CUSTOMERSIGNPREFENCE = "com.syledor.tapatalkouthub.activity.prefernece.customersignature";
    public final static String AD = "com.syledor.tapatalkouthub.activity.prefernece.openad";
    public final static String THREADTHEME = "com.syledor.tapatalkouthub.activity.prefernece.threadtheme";
    public final static String POSTCOUNTPREF = "com.syledor.tapatalkouthub.activity.prefernece.postcount";
    public final static String TABPREF = "com.syledor.tapatalkouthub.activity.prefernece.tab";
    public final static String CLEANSEARCHHISTORY = "com.syledor.tapatalkouthub.activity.prefernece.cleansearchhistory";
    public final static String JUMPUNREAD = "com.syledor.tapatalkouthub.activity.prefernece.jumpunread";
    public final static String BBCODE = "com.syledor.tapatalkouthub.activity.preference.bbcode";
    public final static String FONTSIZE = "com.syledor.tapatalkouthub.activity.preference.fontsize";
    public final static String SMILIES = "com.syledor.tapatalkouthub.activity.preference.smilies";
    public final static String NOTIFICATION = "com.syledor.tapatalkouthub.activity.prefernece.notification";
    public final static String SFRPREF = "com.syledor.tapatalkouthub.activity.prefernece.sfr";
    public final static String NOTIFICATION_CHECK_CHOICE_4 = "notification_checkrate_4";
    /**
     * Holds this activity so anonymous listeners and dialog callbacks can reach it; it is assigned
     * in onCreate before the hierarchy is built, because the category constructors there use it.
     */
    private TapPreferenceActivity mActivity;
    PreferenceScreen root;
    /**
     * Page sizes returned by getPostPerPageChoice for the list strings post_per_page_1 through
     * post_per_page_5, in that order.
     */
    public static final int POST_PER_PAGE_CHOICE_1 = 10;
    public static final int POST_PER_PAGE_CHOICE_2 = 20;
    public static final int POST_PER_PAGE_CHOICE_3 = 30;
    public static final int POST_PER_PAGE_CHOICE_4 = 40;
    public static final int POST_PER_PAGE_CHOICE_5 = 50;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog; they must stay distinct or one
     * dialog would be returned for both.
     */
    public static final int CLEAR_SHORTCUTS_CONFIRM_DIALOG = 1;
    public static final int AD_BANNER_CONFIRM_DIALOG = 2;

    TextView postCountText;

    Button post_count_change;
    public static final int POST_COUNT = 0;
    int post_count_pref;

    /**
     * Created only when the use_admob flag is true. The ad dialog callbacks dereference it, and
     * that dialog is requested only from this preference's own change listener.
     */
    CheckBoxPreference adPref;
    ToggleButton sign_toggle;
    /**
     * Started in onCreate and stopped in onDestroy, so one tracking session spans each instance of
     * this screen.
     */
    CustomTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // Analytics starts before the screen is built, and a page view is recorded on every
        // onCreate, including when the activity is recreated.
        tracker = CustomTracker.getInstance();
        tracker.start(getString(R.string.analytics_code),20,this);
        tracker.trackPageView("/TapatalkSettingsView");

        // The whole screen is built in code rather than inflated; each item's key decides where
        // its value is stored.
        setPreferenceScreen(createPreferenceHierarchy());

    }

    /**
     * Builds root with categories in display order: general, layout, image, signatures, threads,
     * miscellaneous. Each item gets its key and default before being added, because once attached
     * the framework reads and writes its value under that key and seeds the default when nothing
     * is stored.
     */
    private PreferenceScreen createPreferenceHierarchy() {


        // Root
        root = this.getPreferenceManager().createPreferenceScreen(this);
        // Read once, only to seed the first summaries; after that each listener updates its own
        // summary from the new value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        {
            // General Category
            PreferenceCategory generalGroup = new PreferenceCategory(mActivity);
            generalGroup.setTitle(R.string.TapPreferenceActivity_general);
            root.addPreference(generalGroup);

            {   // Thread theme Preference
                final ListPreference choose_theme = new ListPreference(this);
                // Entries and entry values come from the same array, so the stored value is the
                // displayed text that isLightTheme and getTheme compare against.
                choose_theme.setDefaultValue(getString(R.string.TapPreferenceActivity_thread_theme_light));
                choose_theme.setEntries(R.array.thread_theme);
                choose_theme.setEntryValues(R.array.thread_theme);
                choose_theme.setDialogTitle(R.string.TapPreferenceActivity_thread_theme_title);
                choose_theme.setKey(THREADTHEME);
                choose_theme.setTitle(R.string.TapPreferenceActivity_thread_theme_title);
                // Shows the stored theme, or the light-theme string when nothing is stored yet,
                // matching the default above.
                choose_theme.setSummary(prefs.getString(THREADTHEME, getString(R.string.TapPreferenceActivity_thread_theme_light)));
                choose_theme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // Each accepted theme change shows a long toast with the
                        // Preference_Change_Message text before the summary is updated.
                        Toast.makeText(mActivity,
                                mActivity
                                        .getText(
                                                R.string.Preference_Change_Message)
                                        .toString(), Toast.LENGTH_LONG).show();

                        preference.setSummary(newValue.toString());
                        // Returning true lets the framework save newValue under THREADTHEME; false
                        // would reject the change and keep the old value.
                        return true;
                    }
                });
                generalGroup.addPreference(choose_theme);

            }

            {    // Startup Tab
                final ListPreference choose_tab = new ListPreference(this);
                // The topic-title string is the default here and is also what getInitialTab
                // returns for any unrecognised stored value, so both agree.
                choose_tab.setDefaultValue(getString(R.string.forumnavigateactivity_string_TOPICTITLE));
                choose_tab.setEntries(R.array.tapatalk_tab);
                choose_tab.setEntryValues(R.array.tapatalk_tab);
                choose_tab.setDialogTitle(R.string.TapPreferenceActivity_tab_title);
                choose_tab.setKey(TABPREF);
                choose_tab.setTitle(R.string.TapPreferenceActivity_tab_title);
                choose_tab.setSummary(prefs.getString(TABPREF, getString(R.string.forumnavigateactivity_string_TOPICTITLE)));
                choose_tab.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // Nothing else refreshes this summary, so the listener copies the chosen
                        // tab text into it before accepting the change.
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                });
                generalGroup.addPreference(choose_tab);
            }
            //CLEANSEARCHHISTORY
            {
                // A plain preference that stores nothing; its key is used only by
                // onPreferenceClick to recognise it.
                Preference clear_search_history = new Preference(this);

                clear_search_history.setTitle(getString(R.string.clear_shortcuts));
                clear_search_history.setSummary(getString(R.string.clear_shortcuts_summary));
                // Clicks reach this activity's onPreferenceClick, which shows the clear-history
                // confirmation dialog.
                clear_search_history.setOnPreferenceClickListener(this);
                clear_search_history.setKey(CLEANSEARCHHISTORY);
                generalGroup.addPreference(clear_search_history);
            }
            {
                // Also stores nothing; a click starts NotificationSetting through
                // onPreferenceClick.
                Preference notification_setting = new Preference(this);

                notification_setting.setTitle(getString(R.string.notification_setting));
                notification_setting.setSummary(getString(R.string.notification_summary));
                notification_setting.setOnPreferenceClickListener(this);
                notification_setting.setKey(NOTIFICATION);
                generalGroup.addPreference(notification_setting);
            }
            //Layout Category
            PreferenceCategory layoutGroup = new PreferenceCategory(mActivity);
            layoutGroup.setTitle(R.string.TapPreferenceActivity_layout);
            root.addPreference(layoutGroup);
            {
                final ListPreference font_size = new ListPreference(this);
                font_size.setEntries(R.array.font_size_array);
                font_size.setEntryValues(R.array.font_size_array);
                font_size.setDialogTitle(R.string.TapPreferenceActivity_font_title);
                font_size.setKey(FONTSIZE);
                // getFontSize maps font_size_normal to 0 and font_size_large to 17; any other
                // stored entry also yields 0.
                font_size.setDefaultValue(getString(R.string.font_size_normal));
                font_size.setTitle(R.string.TapPreferenceActivity_font_title);
                font_size.setSummary(prefs.getString(FONTSIZE, getString(R.string.font_size_normal)));
                font_size.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                });
                layoutGroup.addPreference(font_size);
            }
            {   // BBCode Preference
                CheckBoxPreference bbcodePref = new CheckBoxPreference(this);
                bbcodePref.setKey(BBCODE);
                bbcodePref.setTitle(R.string.TapPreferenceActivity_bbcode);
                // The default false matches the fallback in isEnableBBCode, so widget and reader
                // agree before the first save.
                bbcodePref.setDefaultValue(false);
                layoutGroup.addPreference(bbcodePref);

            }


            {
                // Smilies Preference
                CheckBoxPreference smiliesPref = new CheckBoxPreference(this);
                smiliesPref.setKey(SMILIES);
                smiliesPref.setTitle(R.string.TapPreferenceActivity_smilies);
                // The default true matches the fallback in isEnableSmilies.
                smiliesPref.setDefaultValue(true);
                layoutGroup.addPreference(smiliesPref);


            }
            {
                // 24 hours time format Preference
                CheckBoxPreference timeformatPref = new CheckBoxPreference(this);
                timeformatPref.setKey(TIMEFORMAT);
                timeformatPref
                        .setTitle(R.string.TapPreferenceActivity_timeforumat_title);
                // The summary shows a sample in the effective format from is24TimeFormat, which
                // may be the system setting rather than the stored checkbox.
                if (is24TimeFormat(this)) {
                    timeformatPref
                            .setSummary(mActivity
                                    .getString(R.string.TapPreferenceActivity_timeforumat_sample1));
                } else {
                    timeformatPref
                            .setSummary(mActivity
                                    .getString(R.string.TapPreferenceActivity_timeforumat_sample2));
                }
                // The default mirrors the system 24-hour setting, so a first-time user sees the
                // checkbox in the state the clock already uses.
                if (DateFormat.is24HourFormat(this)) {
                    timeformatPref.setDefaultValue(true);
                } else {
                    timeformatPref.setDefaultValue(false);
                }

                timeformatPref
                        .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                            public boolean onPreferenceChange(Preference preference,
                                                              Object newValue) {
                                // Marks that the user has chosen explicitly, so from now on
                                // is24TimeFormat reads TIMEFORMAT instead of the system setting.
                                // commit writes this synchronously before the framework stores the
                                // new checkbox value.
                                SharedPreferences.Editor prefs = PreferenceManager
                                        .getDefaultSharedPreferences(mActivity).edit();
                                prefs.putBoolean(TIMEFORMATDEFAULT, true);
                                prefs.commit();
                                // For a checkbox preference newValue is a Boolean, so the cast
                                // holds; true selects sample1 and false selects sample2, the same
                                // pair used for the initial summary.
                                if ((Boolean) newValue) {

                                    preference
                                            .setSummary(mActivity
                                                    .getString(R.string.TapPreferenceActivity_timeforumat_sample1));
                                } else {
                                    preference
                                            .setSummary(mActivity
                                                    .getString(R.string.TapPreferenceActivity_timeforumat_sample2));
                                }

                                return true;
                            }
                        });
                layoutGroup.addPreference(timeformatPref);

            }
            {
                //Image Group
                PreferenceCategory imageGroup = new PreferenceCategory(mActivity);
                imageGroup.setTitle(R.string.TapPreferenceActivity_image);
                root.addPreference(imageGroup);
                {
                    //Download Location
                    final EditTextPreference download = new EditTextPreference(this);
                    download.setDefaultValue(getString(R.string.tapatalk_download_location));
                    download.setKey(DOWNLOADLOCATION);
                    download.setTitle(R.string.download_location);
                    download.setDialogTitle(R.string.download_location);
                    // The initial summary is the stored path, or tapatalk_download_location when
                    // nothing is stored, matching the default set above.
                    download.setSummary(getDownloadLocation(mActivity));
                    download
                            .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                                public boolean onPreferenceChange(
                                        Preference preference, Object newValue) {
                                    // newValue is never null here, so getLandBehavior returns the
                                    // string unchanged and the summary becomes the typed path;
                                    // nothing checks that the path exists.
                                    preference
                                            .setSummary(getLandBehavior(mActivity, newValue
                                                    .toString()));
                                    return true;
                                }
                            });
                    imageGroup.addPreference(download);


                }
            }
            {
                //Signatures Category
                PreferenceCategory signGroup = new PreferenceCategory(mActivity);
                signGroup.setTitle(getText(R.string.Signatures).toString());
                root.addPreference(signGroup);
                {
                    //Do you use Tapatalk as your Signatures?
                    final ListPreference isSignOpen = new ListPreference(this);

                    // getSingature has no explicit case for tapatalk_singature_2 in its rebranded
                    // branch, so unless that string equals another compared string it reaches the
                    // final else there, which yields the same text as tapatalk_singature_5.
                    isSignOpen.setDefaultValue(getString(R.string.tapatalk_singature_2));
                    isSignOpen.setKey(SIGNPREFENCE);
                    isSignOpen.setTitle(R.string.perfernence_sign_flag_title);
                    isSignOpen.setDialogTitle(R.string.perfernence_sign_flag_title);
                    // The summary is the resolved signature text, not the stored choice;
                    // getSingature returns null for tapatalk_singature_1.
                    isSignOpen.setSummary(getSingature(mActivity));
                    // Entries come from getSingatureList and are formatted with the device model.
                    // Entry values are always the raw rebranding_signature strings, in both
                    // brandings. Entries and values pair by index, so both need the same order and
                    // at least four items; the chosen value is what getSingature later matches.
                    isSignOpen.setEntries(getSingatureList());
                    isSignOpen.setEntryValues(R.array.rebranding_signature);

                    isSignOpen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            // Passing the new choice lets getSingature resolve it before it is
                            // saved. For the custom option the context is this activity, so the
                            // summary shows the choice string itself rather than the
                            // CUSTOMERSIGNPREFENCE text.
                            preference
                                    .setSummary(getSingature(mActivity, newValue.toString()));
                            return true;
                        }
                    });
                    signGroup.addPreference(isSignOpen);


                }
                {
                    // Customer Singature
                    final EditTextPreference customerSign = new EditTextPreference(this);
                    // Free text that getSingature returns for the custom option when called from
                    // any context other than this activity.
                    customerSign.setKey(CUSTOMERSIGNPREFENCE);
                    customerSign.setTitle(R.string.perfernence_sign_customer_flag_title);
                    customerSign
                            .setDialogTitle(R.string.perfernence_sign_customer_flag_title);
                    // Falls back to an empty string when nothing is stored; the listener below
                    // mirrors each new text into the summary.
                    customerSign.setSummary(prefs.getString(CUSTOMERSIGNPREFENCE, ""));
                    customerSign
                            .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                                public boolean onPreferenceChange(Preference preference,
                                                                  Object newValue) {
                                    preference.setSummary(newValue.toString());
                                    return true;
                                }
                            });
                    signGroup.addPreference(customerSign);
                }
            }
            {
                //Threads Preference
                PreferenceCategory postsGroup = new PreferenceCategory(mActivity);
                postsGroup.setTitle("Threads");
                root.addPreference(postsGroup);
                {
                    // Post per page Preference

                    final ListPreference postPerPageChoices = new ListPreference(this);


                    // The post_per_page_1 string is the default, which getPostPerPageChoice maps
                    // to 10, the same as its fallback.
                    postPerPageChoices.setDefaultValue(getString(R.string.post_per_page_1));
                    postPerPageChoices.setEntries(R.array.post_per_page);
                    postPerPageChoices.setEntryValues(R.array.post_per_page);
                    postPerPageChoices.setDialogTitle(R.string.postperpage_choices_title);
                    postPerPageChoices.setKey(POSTCOUNTPREF);
                    postPerPageChoices.setTitle(R.string.postperpage_choices_title);
                    // The summary is the stored entry, a space, then postperpage_summery. The
                    // listener builds the same format from newValue, so both paths show one
                    // format.
                    postPerPageChoices.setSummary(prefs.getString(POSTCOUNTPREF, getString(R.string.post_per_page_1))
                            + " " + getString(R.string.postperpage_summery));

                    postPerPageChoices.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            preference.setSummary(newValue.toString() + " " + mActivity.getString(R.string.postperpage_summery));
                            return true;
                        }
                    });
                    postsGroup.addPreference(postPerPageChoices);

                }
                {
                    //Landing Behavior Preference
                    final ListPreference jumpunread = new ListPreference(this);
                    // The default jump_unread_first_unread is also the fallback inside
                    // getLandBehavior, so summary and reader agree before any save.
                    jumpunread.setDefaultValue(getString(R.string.jump_unread_first_unread));
                    jumpunread.setKey(JUMPUNREAD);
                    jumpunread.setTitle(R.string.jump_unread_title);
                    jumpunread.setDialogTitle(R.string.jump_unread_title);
                    // The no-argument getLandBehavior passes a null choice, which makes it read
                    // the stored JUMPUNREAD value.
                    jumpunread.setSummary(getLandBehavior(mActivity));
                    jumpunread.setEntries(R.array.landing_behavior);
                    jumpunread.setEntryValues(R.array.landing_behavior);

                    jumpunread
                            .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                                public boolean onPreferenceChange(Preference preference,
                                                                  Object newValue) {
                                    // A non-null choice is returned unchanged by getLandBehavior,
                                    // so this summary is simply the chosen entry.
                                    preference
                                            .setSummary(getLandBehavior(mActivity, newValue
                                                    .toString()));
                                    return true;
                                }
                            });
                    postsGroup.addPreference(jumpunread);


                }
            }
            {
                //Miscellaneous
                PreferenceCategory miscellaneousGroup = new PreferenceCategory(mActivity);
                miscellaneousGroup
                        .setTitle(R.string.TapPreferenceActivity_miscellaneous);
                root.addPreference(miscellaneousGroup);
                {
                    CheckBoxPreference sfrPref = new CheckBoxPreference(this);
                    sfrPref.setKey(SFRPREF);
                    sfrPref.setTitle(R.string.TapPreferenceActivity_sfr_title);
                    // The default false matches the fallback in getSFR.
                    sfrPref.setDefaultValue(false);
                    miscellaneousGroup.addPreference(sfrPref);
                }
                // ability to turn on/off ads
                if (getResources().getBoolean(R.bool.use_admob)) {

                    adPref = new CheckBoxPreference(this);
                    adPref.setKey(AD);
                    adPref.setTitle(R.string.TapPreferenceActivity_ads_title);
                    // The default true matches the fallback in isAdsOpen.
                    adPref.setDefaultValue(true);
                    adPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            // Only switching ads off asks for confirmation. Returning true first
                            // stores false; the dialog then either keeps that or re-checks the
                            // box. Switching ads on is accepted with no dialog.
                            if (!(Boolean) newValue) {
                                mActivity.showDialog(AD_BANNER_CONFIRM_DIALOG);
                            }
                            return true;
                        }
                    });
                    miscellaneousGroup.addPreference(adPref);
                }
            }

        }
        return root;
    }

    /**
     * Builds the four display entries for the signature list. Both branches fill every slot from a
     * resource array. Slots 1 and 2 pass Build.MODEL to String.format, and in the rebranded case
     * slot 1 also gets app_title; slots 0 and 3 are copied verbatim. An array shorter than four
     * items throws ArrayIndexOutOfBoundsException.
     */
    public String[] getSingatureList() {
        String[] rebrandingSingatures = new String[4];

        if (getResources().getBoolean(R.bool.is_rebranding)) {
            String[] tapatalk_signature = mActivity.getResources()
                    .getStringArray(R.array.rebranding_signature);
            rebrandingSingatures[0] = tapatalk_signature[0];
            rebrandingSingatures[1] = String.format(tapatalk_signature[1],
                    Build.MODEL, getString(R.string.app_title));
            rebrandingSingatures[2] = String.format(tapatalk_signature[2],
                    Build.MODEL);
            rebrandingSingatures[3] = tapatalk_signature[3];

        } else {
            String[] tapatalk_signature = mActivity.getResources()
                    .getStringArray(R.array.tapatalk_signature);
            rebrandingSingatures[0] = tapatalk_signature[0];
            rebrandingSingatures[1] = String.format(tapatalk_signature[1],
                    Build.MODEL);
            rebrandingSingatures[2] = String.format(tapatalk_signature[2],
                    Build.MODEL);
            rebrandingSingatures[3] = tapatalk_signature[3];

        }
        return rebrandingSingatures;

    }


    /**
     * Returns the stored SFRPREF flag, or false when unset, the same as the checkbox default.
     */
    public static boolean getSFR(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(SFRPREF, false);

    }

    /**
     * Returns the stored BBCODE flag, or false when unset.
     */
    public static boolean isEnableBBCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(BBCODE, false);


    }

    /**
     * Follows the system setting until the user has touched the checkbox. Example: on a 24-hour
     * system with no choice made, this returns true; after the user unchecks the box,
     * TIMEFORMATDEFAULT is true and TIMEFORMAT is false, so it returns false.
     */
    public static boolean is24TimeFormat(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean defaultPref = prefs.getBoolean(TIMEFORMATDEFAULT, false);
        if (!defaultPref) {
            return DateFormat.is24HourFormat(context);
        }

        return prefs.getBoolean(TIMEFORMAT, false);

    }

    /**
     * Returns the stored SMILIES flag, or true when unset.
     */
    public static boolean isEnableSmilies(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SMILIES, true);


    }

    @Override
    public void onDestroy() {
        // An exception from stopping the tracker is swallowed, so it cannot skip super.onDestroy.
        try {
            tracker.stop();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Returns false only when the stored theme equals the dark-theme string, ignoring case; a
     * missing value, the light string or any other text gives true.
     */
    public static boolean isLightTheme(Context context) {
        String choice = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(THREADTHEME, "");
        if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.TapPreferenceActivity_thread_theme_dark))) {
            return false;
        }
        return true;
    }

    /**
     * Ads count as on until the user has stored false under AD.
     */
    public static boolean isAdsOpen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(AD, true);
    }

    /**
     * Returns the raw stored theme text, or the light-theme string when unset; unlike
     * isLightTheme, it does not reduce the value to a boolean.
     */
    public static String getTheme(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String theme = prefs.getString(THREADTHEME,
                context.getString(R.string.TapPreferenceActivity_thread_theme_light));

        return theme;

    }

    /**
     * Turns a signature choice into the text to use. Each branch compares the choice, ignoring
     * case, with the tapatalk_singature_N strings in a fixed order, and the first match wins. The
     * rebranded branch tests _5 where the other branch tests _2, and both format slot 1 of their
     * own array for that case. Unrecognised choices also get slot 1.
     */
    public static String getSingature(Context context, String choice) {
        String content = null;
        if (context.getResources().getBoolean(R.bool.is_rebranding)) {
            String[] tapatalk_signature = context.getResources()
                    .getStringArray(R.array.rebranding_signature);
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // A null choice means the caller wants the stored SIGNPREFENCE value; a missing value
            // reads as an empty string and is then compared like any other choice.
            if (choice == null) {
                choice = prefs.getString(SIGNPREFENCE, "");
            }
            if (choice.equalsIgnoreCase(context.getResources().getString(
                    R.string.tapatalk_singature_1))) {
                // The tapatalk_singature_1 choice means no signature, so callers must handle a
                // null result.
                content = null;
            } else if (choice.equalsIgnoreCase(context.getResources()
                    .getString(R.string.tapatalk_singature_5))) {
                content = String.format(tapatalk_signature[1], Build.MODEL,
                        context.getString(R.string.app_title));
            } else if (choice.equalsIgnoreCase(context.getResources()
                    .getString(R.string.tapatalk_singature_3))) {
                content = String.format(tapatalk_signature[2], Build.MODEL);
            } else if (choice.equalsIgnoreCase(context.getResources()
                    .getString(R.string.tapatalk_singature_4))) {
                // modify if context is preference Activity
                if (context instanceof TapPreferenceActivity) {

                    content = choice;
                } else {
                    content = prefs.getString(CUSTOMERSIGNPREFENCE, "");
                }
            } else {
                // Any unrecognised choice falls back to the same text as the tapatalk_singature_5
                // case.
                content = String.format(tapatalk_signature[1], Build.MODEL,
                        context.getString(R.string.app_title));
            }
        } else {
            String[] tapatalk_signature = context.getResources()
                    .getStringArray(R.array.tapatalk_signature);
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (choice == null) {
                choice = prefs.getString(SIGNPREFENCE, "");
            }
            if (choice.equalsIgnoreCase(context.getResources().getString(
                    R.string.tapatalk_singature_1))) {
                content = null;
            } else if (choice.equalsIgnoreCase(context.getResources()
                    .getString(R.string.tapatalk_singature_2))) {
                content = String.format(tapatalk_signature[1], Build.MODEL);
            } else if (choice.equalsIgnoreCase(context.getResources()
                    .getString(R.string.tapatalk_singature_3))) {
                content = String.format(tapatalk_signature[2], Build.MODEL);
            } else if (choice.equalsIgnoreCase(context.getResources()
                    .getString(R.string.tapatalk_singature_4))) {
                // modify if context is preference Activity
                if (context instanceof TapPreferenceActivity) {

                    content = choice;
                } else {
                    content = prefs.getString(CUSTOMERSIGNPREFENCE, "");
                }
            } else {
                // Any unrecognised choice falls back to the same text as the tapatalk_singature_2
                // case.
                content = String.format(tapatalk_signature[1], Build.MODEL);
            }
        }
        return content;

    }

    /**
     * Resolves the stored signature choice; the preference summary above uses this too.
     */
    public static String getSingature(Context context) {
        return getSingature(context, null);

    }

    /**
     * Maps the stored UPLOADQUALITYPREF string, ignoring case: the better-quality string gives 2,
     * fast transfer gives 3 and full gives 1. Anything else, including an unset value, also gives
     * 2.
     */
    public static int getUploadQuality(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String choice = prefs.getString(UPLOADQUALITYPREF, "");
        if (choice
                .equalsIgnoreCase(context.getResources().getString(
                        R.string.TapPreferenceActivity_upload_better_quality))) {
            return 2;
        } else if (choice
                .equalsIgnoreCase(context
                        .getResources()
                        .getString(
                                R.string.TapPreferenceActivity_upload_fast_transfer))) {
            return 3;
        } else if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.TapPreferenceActivity_upload_full))) {
            return 1;
        }
        return 2;
    }

    /**
     * Compares the stored tab ignoring case but returns the resource's own text, so callers can
     * match it with exact equality; an unknown value gives the topic-title text.
     */
    public static String getInitialTab(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String choice = prefs.getString(TABPREF, "");
        if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.forumnavigateactivity_string_TOPICTITLE))) {
            return context.getText(
                    R.string.forumnavigateactivity_string_TOPICTITLE)
                    .toString();
        } else if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.forumnavigateactivity_string_FORUMTITLE))) {
            return context.getText(
                    R.string.forumnavigateactivity_string_FORUMTITLE)
                    .toString();
        } else if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.forumnavigateactivity_string_SUBSCRIBETITLE))) {
            return context
                    .getText(R.string.forumnavigateactivity_string_SUBSCRIBETITLE)
                    .toString();
        } else if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.PM_Title))) {
            return context.getText(R.string.PM_Title).toString();
        } else {
            return context
                    .getText(R.string.forumnavigateactivity_string_TOPICTITLE)
                    .toString();
        }

    }

    /**
     * Starts from 0, so only the font_size_large string changes the result to 17;
     * font_size_normal, unset or unknown values all return 0.
     */
    public static int getFontSize(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String choice = prefs.getString(FONTSIZE, "");
        int result = 0;
        if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.font_size_normal))) {
            result = 0;
        } else if (choice.equalsIgnoreCase(context.getResources().getString(
                R.string.font_size_large))) {
            result = 17;
        }
        return result;

    }

    /**
     * Maps the stored list string to a page size. Example: a stored value equal to post_per_page_3
     * returns POST_PER_PAGE_CHOICE_3, which is 30; an unset or unrecognised value returns 10.
     */
    public static int getPostPerPageChoice(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String post_per_page = prefs.getString(POSTCOUNTPREF, "");
        int post_count_pref = 0;
        if (post_per_page.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_1))) {
            post_count_pref = POST_PER_PAGE_CHOICE_1;
        } else if (post_per_page.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_2))) {
            post_count_pref = POST_PER_PAGE_CHOICE_2;
        } else if (post_per_page.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_3))) {
            post_count_pref = POST_PER_PAGE_CHOICE_3;
        } else if (post_per_page.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_4))) {
            post_count_pref = POST_PER_PAGE_CHOICE_4;
        } else if (post_per_page.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_5))) {
            post_count_pref = POST_PER_PAGE_CHOICE_5;
        } else {
            post_count_pref = POST_PER_PAGE_CHOICE_1;
        }
        return post_count_pref;
    }

    /**
     * Only the two plain preferences register this listener, and both have keys set, so getKey is
     * non-null here. Returning true marks the click as handled.
     */
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(CLEANSEARCHHISTORY)) {
            showDialog(CLEAR_SHORTCUTS_CONFIRM_DIALOG);
        } else if (key.equals(NOTIFICATION)) {
            Intent notifyIntent = new Intent(this, NotificationSetting.class);
            startActivity(notifyIntent);
        }
        return true;
    }

    /**
     * Builds the dialog for a showDialog id. Activity creates each managed dialog once and reuses
     * it, so these listeners are bound a single time; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CLEAR_SHORTCUTS_CONFIRM_DIALOG:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.clear_shortcuts).setMessage(R.string.clear_shortcuts_prompt).setPositiveButton(R.string.agree,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clear the search history
                                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mActivity,
                                        SearchDirectorySuggestionProvider.AUTHORITY, SearchDirectorySuggestionProvider.MODE);
                                suggestions.clearHistory();

                            }
                        }).setNegativeButton(R.string.disagree, null).create();
                // The negative button has no listener, so declining only dismisses the dialog and
                // keeps the history.
                break;
            case AD_BANNER_CONFIRM_DIALOG:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.TapPreferenceActivity_ads_dialog_title).setMessage(R.string.TapPreferenceActivity_ads_dialog_content).setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirming keeps ads off; setChecked(false) stores false again.
                                adPref.setChecked(false);
                            }
                        }).setNegativeButton(R.string.disagree,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining re-checks the box, and setChecked stores true, undoing
                                // the false saved when the change listener returned true.
                                // Cancelling the dialog runs neither callback, so ads stay off.
                                adPref.setChecked(true);
                            }
                        }).create();
                break;
        }
        return dialog;
    }

    /**
     * A non-null choice is returned unchanged, which lets listeners reuse this for summaries. A
     * null choice reads the stored JUMPUNREAD value, defaulting to jump_unread_first_unread.
     */
    public static String getLandBehavior(Context context, String choice) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (choice == null) {
            return prefs.getString(JUMPUNREAD, context.getString(R.string.jump_unread_first_unread));
        }
        return choice;

    }

    /**
     * Writes the landing choice synchronously with commit; the list widget marks as selected only
     * an entry whose value equals the stored string.
     */
    public static void setLandBehavior(Context context, String choice) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(JUMPUNREAD, choice);
        prefs.commit();
    }

    public static String getLandBehavior(Context context) {
        return getLandBehavior(context, null);
    }

    /**
     * Returns the stored download path, or tapatalk_download_location when unset, the same default
     * the edit-text preference uses.
     */
    public static String getDownloadLocation(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return prefs.getString(DOWNLOADLOCATION,
                context.getString(R.string.tapatalk_download_location));
    }


}
