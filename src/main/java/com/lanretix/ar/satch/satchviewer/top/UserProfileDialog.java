/*
 * Shows a profile dialog that cannot be cancelled and asks for gender, age band and place of
 * residence, then writes the answers to the "satchviewer" shared preferences. show() builds an
 * AlertDialog around a UserProfileView and sizes it from the physical screen diagonal. It then
 * replaces the OK and skip button handlers, so that OK only closes once all three answers are
 * present, while skip stores a no-answer string for each. The view keeps the chosen list indexes,
 * with -1 meaning unanswered, and both save paths also set the second-launch flag.
 */
package com.lanretix.ar.satch.satchviewer.top;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.global.GAManager2;

/**
 * ユーザープロフィール設定ダイアログ.
 *
 */
public class UserProfileDialog {

    /**
     * Must be an Activity by the time show() runs, because show() casts it to read the display
     * metrics.
     */
    private Context mContext;
    /**
     * Set by show() and set back to null after either button closes the dialog.
     */
    private AlertDialog mDialog;
    /**
     * Read only inside show(), so it has to be set before show() is called to reach the dialog.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;


    /**
     * ダイアログを初期化する.
     * @param context コンテキスト
     */
    public UserProfileDialog(Context context) {
        mContext = context;
    }

    /**
     * ダイアログを表示する.
     */
    public void show() {
        // A new view is made on each call, so each show() starts with all three answers unset.
        final UserProfileView layout = new UserProfileView(mContext);

        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        adb.setTitle(R.string.profile_title);
        adb.setView(layout);
        // The null listeners here are replaced after show(); the replacements bypass the automatic
        // dismiss, so OK can keep the dialog open.
        adb.setPositiveButton(android.R.string.ok, null);
        adb.setNegativeButton(R.string.profile_skip, null);
        // Back and outside touches do not close it; only the two buttons do.
        adb.setCancelable(false);
        mDialog = adb.create();
        // Shown before the button lookups below, because getButton returns null until the dialog
        // has been shown.
        mDialog.show();
        if (mOnDismissListener != null) {
            mDialog.setOnDismissListener(mOnDismissListener);
        }

        // 画面サイズに合わせてダイアログの幅を変更する
        DisplayMetrics metrics = new DisplayMetrics();
        // Throws ClassCastException if the dialog was built with a context that is not an
        // Activity.
        Activity act = (Activity) mContext;
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPx = metrics.widthPixels;
        int heightPx = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        // Pixels divided by dots per inch give the physical size in inches.
        float widthInch = widthPx / xdpi;
        float heightInch = heightPx / ydpi;
        double diagInch = Math.sqrt(widthInch * widthInch
            + heightInch * heightInch);

        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // Example: 1080 x 1920 px at 440 dpi is about 2.45 x 4.36 in, a diagonal of 5.0 in, so the
        // dialog fills the width; 1600 x 2560 px at 160 dpi is 10 x 16 in, about 18.9 in, so it
        // gets two thirds of the width.
        if (Math.round(diagInch) < 10) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            // Integer division comes first: 1600 / 3 = 533, and times 2 gives 1066 px.
            params.width = (widthPx / 3) * 2;
        }
        mDialog.getWindow().setAttributes(params);

        // ダイアログの[OK]ボタンを再定義する
        Button btnOk = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open with a notice until gender, age and prefecture all hold an
                // index of 0 or more.
                if (layout.checkSettings()) {
                    layout.saveSettings();
                    mDialog.dismiss();
                    mDialog = null;
                }
                else
                {
                    // The notice's OK does nothing itself; the notice closes and the profile
                    // dialog remains for another try.
                    AlertDialog numDialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.profile_select_message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    }).create();
                    numDialog.show();
                }
            }
        });

        // ダイアログの[スキップ]ボタンを再定義する
        Button btnSkip = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip saves no-answer strings whatever choices were made, then closes.
                layout.saveWithNoAnswer();
                mDialog.dismiss();
                mDialog = null;
            }
        });
    }

    /**
     * ダイアログを消去したイベント.
     * @param listener リスナー
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * プロフィール入力用のビュー.
     *
     */
    private class UserProfileView extends LinearLayout {

        /**
         * This list index is preselected when the age chooser opens with no answer yet; it is not
         * stored as an answer.
         */
        private static final int DEFAULT_SELECT_AGE_ID = 1;
        private static final int DEFAULT_SELECT_PREFECTURE_ID = 12;

        /**
         * -1 means unanswered; gender becomes 0 for the male button and 1 for any other button.
         */
        private int mGenderId = -1;
        private int mAgeId = -1;
        private int mPrefectureId = -1;

        /**
         * Loaded from string-array resources; the dialog keeps the chosen index into each list,
         * not the text.
         */
        private String[] mAgeList;
        private String[] mPrefectureList;

        /**
         * ビューを生成する.
         * @param context コンテキスト
         */
        protected UserProfileView(Context context) {
            super(context);
            configureView();
        }

        /**
         * ビューを初期設定する.
         */
        private void configureView() {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the user_profile layout into this LinearLayout, so the findViewById calls
            // below search it.
            inflater.inflate(R.layout.user_profile, this);

            // 性別
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup_gender);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A cleared group (-1) leaves gender unchosen; any other id except male maps to 1.
                    mGenderId = (checkedId == -1) ? -1
                            : (checkedId == R.id.radiobutton_male) ? 0 : 1;
                }
            });
            // Starts with no gender checked; the listener then holds -1, so OK cannot pass until a
            // button is chosen.
            radioGroup.clearCheck();

            // 年齢
            mAgeList = getResources().getStringArray(R.array.profile_age);
            final EditText textAge = (EditText) findViewById(R.id.text_age);
            // With no input type there is no keyboard and no typed text; the field only opens the
            // chooser.
            textAge.setInputType(InputType.TYPE_NULL);
            textAge.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus runs the same click handler, so reaching the field by focus
                    // also opens the chooser without a second tap.
                    if (hasFocus) {
                        v.performClick();
                    }
                }
            });
            textAge.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The default is only preselected in the list. The age counts as answered
                    // once an item is chosen.
                    int checkedAge = mAgeId;
                    if (checkedAge < 0) {
                        checkedAge = DEFAULT_SELECT_AGE_ID;
                    }

                    showSingleChoiceDialog(mAgeList, checkedAge,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chooser closes on the first tap; the tapped item's index
                                    // becomes the answer and its label is shown.
                                    dialog.dismiss();
                                    textAge.setText(mAgeList[which]);
                                    mAgeId = which;
                                }
                            });
                }
            });
            // Shows the prompt text while the age is unanswered.
            if (mAgeId < 0) {
                textAge.setText(getResources().getString(R.string.profile_select_age));
            } else {
                textAge.setText(mAgeList[mAgeId]);
            }

            // 居住地方
            mPrefectureList = getResources().getStringArray(R.array.profile_prefectures);
            final EditText textPrefecture = (EditText) findViewById(R.id.text_prefecture);
            textPrefecture.setInputType(InputType.TYPE_NULL);
            textPrefecture.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.performClick();
                    }
                }
            });
            textPrefecture.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The default is only preselected in the list, just as for age.
                    int checkedPrefecture = mPrefectureId;
                    if (checkedPrefecture < 0) {
                        // Example: with no answer yet, the list opens with index 12 checked, and
                        // mPrefectureId stays -1 until an item is tapped.
                        checkedPrefecture = DEFAULT_SELECT_PREFECTURE_ID;
                    }

                    showSingleChoiceDialog(mPrefectureList, checkedPrefecture,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    textPrefecture.setText(mPrefectureList[which]);
                                    mPrefectureId = which;
                                }
                            });
                }
            });
            if (mPrefectureId < 0) {
                textPrefecture.setText(getResources().getString(R.string.profile_select_prefecture));
            } else {
                textPrefecture.setText(mPrefectureList[mPrefectureId]);
            }
        }

        /**
         * 選択した値が妥当かをチェックする.
         * @return 設定が妥当ならtrue
         */
        public boolean checkSettings() {
            // A single unanswered item is enough to fail the check.
            if (mGenderId < 0 || mAgeId < 0 || mPrefectureId < 0) {
                return false;
            }
            return true;
        }

        /**
         * 選択した値内容を保存する.
          */
        public void saveSettings() {
            // Only call this after checkSettings() returns true; with mPrefectureId at -1, the
            // array lookup below throws.
            Context context = getContext();
            SharedPreferences pref = context.getSharedPreferences(
                    "satchviewer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Marks the profile step as done, in the same commit as the answers.
            editor.putBoolean(context.getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), true);
            // Gender and age are stored as the strings GAManager2 returns for the indexes, and
            // prefecture as the displayed list label.
            String genderStr = GAManager2.getGender(mGenderId);
            editor.putString("gender", genderStr);
            String ageStr = GAManager2.getAge(mAgeId);
            editor.putString("age", ageStr);
            editor.putString("prefecture", mPrefectureList[mPrefectureId]);
            // commit writes synchronously, before the caller dismisses the dialog.
            editor.commit();
        }

        /**
         * 無記入として保存する.
         * 各項目には未回答を表す文字列を保存する。
          */
        public void saveWithNoAnswer() {
            Context context = getContext();
            SharedPreferences pref = context.getSharedPreferences(
                    "satchviewer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Sets the same flag as saveSettings, so skipping also counts as done.
            editor.putBoolean(context.getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), true);

            String noAnswerStr = context.getString(R.string.profile_no_answer);
            editor.putString("gender",noAnswerStr);
            editor.putString("age", noAnswerStr);
            editor.putString("prefecture", noAnswerStr);
            editor.commit();
        }

        /**
         * シングルダイアログを表示する.
         * @param items 内容一覧
         * @param checkedItem 選択された内容インデックス
         * @param listener リスナー
         */
        private void showSingleChoiceDialog(String[] items, int checkedItem,
                android.content.DialogInterface.OnClickListener listener) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The listener receives the tapped index as which; checkedItem only sets the initial
            // mark.
            AlertDialog builder = new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(items, checkedItem, listener)
                    .create();
            builder.show();
        }
    }
}
