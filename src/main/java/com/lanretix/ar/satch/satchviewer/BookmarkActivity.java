/*
 * Lists saved history entries loaded from the cache directory and sorted by date, and lets the
 * user open one, delete one or delete all. The inner adapter reads straight from SmlPackagesCopy,
 * which reload() fills from BookmarkUtils; each deletion removes the entry's icon file, updates
 * that list and rewrites the history file through remakeHistory. Opening an entry returns its URL
 * to the caller under "callbackurl" and finishes. When the list is or becomes empty, the content
 * view is swapped for the empty-state layout.
 */
package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.ar.satch.satchviewer.model.SmlPackage;
import com.lanretix.ar.satch.satchviewer.util.BookmarkUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SML履歴画面アクティビティ
 */
public class BookmarkActivity extends Activity {
    /** ログ用TAG */
    private static final String TAG = "BookmarkActivity";

    /** 履歴一覧アダプタ */
    private SmlPackageListAdapter SmlPackageListAdapterW;

    /** SmlPackageデータ */
    private List<SmlPackage> SmlPackages;

    /** SmlPackageデータコピー */
    private List<SmlPackage> SmlPackagesCopy;

    /** SmlPackageデータ選択 */
    private SmlPackage selectedSmlPackage;

    /** メニューID：戻る */
    private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
    /** メニューID：削除 */
    private static final int MENU_ID_MENU2 = Menu.FIRST + 2;

    /**
     * Builder for the delete-all confirmation; its message and buttons are set in onResume, and it
     * is shown from the delete menu item.
     */
    private AlertDialog.Builder dlg;

    /**
     * 各種のダイアログをクリックした際の処理を実装します。
     */
    private final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // 「開く」ボタンを押したときの処理
            if (which == 0) {
                // 0 and 1 are positions in the sml_history_dialog_items array shown by the item
                // dialog; 0 sends the entry's URL back to the starting activity as the result, 1
                // deletes it through the adapter's remove(), which also rewrites the history file.
                Intent intent = new Intent();
                intent.putExtra("callbackurl", selectedSmlPackage.getUrl());
                setResult(RESULT_OK, intent);
                finish();
            }
            else if (which == 1) {
                // 「削除」ボタンを押したときの処理
                SmlPackageListAdapterW.remove(selectedSmlPackage);
                SmlPackageListAdapterW.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_main);

        // 全削除確認ダイアログの生成
        dlg = new AlertDialog.Builder(this);

        ListView listView = (ListView) findViewById(R.id.sml_history_listView);

        // Android上にあるSML一覧読み込み
        SmlPackageListAdapterW = new SmlPackageListAdapter(getApplicationContext(), R.layout.bookmark_item);
        // reload() must run before the size check below, because it is what creates
        // SmlPackagesCopy.
        SmlPackageListAdapterW.reload();
        listView.setAdapter(SmlPackageListAdapterW);

        // 0件の場合の画面用の呼び出し処理
        if (SmlPackagesCopy.size() == 0) {
            setContentView(R.layout.bookmark_empty);
        }

        // リストのクリックイベント
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // クリックしたリスト番号の取得
                ListView listView = (ListView) parent;
                // selectedSmlPackage keeps the tapped entry for dialogOnClickListener, which acts
                // on it after the user picks an item.
                selectedSmlPackage = (SmlPackage) listView.getItemAtPosition(position);
                listView.invalidateViews();

                AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
                builder.setTitle(selectedSmlPackage.getTitle()).setItems(R.array.sml_history_dialog_items, dialogOnClickListener);
                AlertDialog ad = builder.create();
                ad.show();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        // The message and buttons are attached again on every resume, replacing earlier ones on
        // the same builder; dlg was created in onCreate, so it exists here.
        dlg.setMessage(R.string.bookmark_delete_confirm);
        dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes entries from the head until none remain. An icon file is deleted only
                // when the entry names one. The now-empty list is then written back
                // as the history file in the cache directory.
                while(!(SmlPackagesCopy.size() == 0)) {
                    SmlPackage tmpSmlPackage = SmlPackagesCopy.get(0);

                    try {
                        if(!tmpSmlPackage.getIconName().equals("")) {
                            //アイコン存在していた場合のみ削除
                            File deleteFile = tmpSmlPackage.getIconFile();
                            deleteFile.delete();
                        }
                    }
                    catch(Exception ex) {
                        // A failure on one icon is logged and the entry is still removed, so the
                        // list keeps shrinking and the loop ends.
                        Log.e(TAG, "Error:", ex);
                    }
                    SmlPackagesCopy.remove(tmpSmlPackage);
                }

                File outData = getCacheDir();
                BookmarkUtils.remakeHistory(SmlPackagesCopy, outData.getPath());

                SmlPackageListAdapterW.notifyDataSetChanged();
                setContentView(R.layout.bookmark_empty);
            }
        });
        dlg.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface oDialog, int iWhich) {
                // 何もしない
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids Menu.FIRST+1 and Menu.FIRST+2 are what onMenuItemSelected matches.
        menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE, R.string.bookmark_back_menu);
        menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.bookmark_ic_menu_revert_bm);
        menu.add(Menu.NONE,MENU_ID_MENU2, Menu.NONE, R.string.bookmark_delete_menu);
        menu.findItem(MENU_ID_MENU2).setIcon(R.drawable.bookmark_ic_menu_delete_bm);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {

            //前画面に戻る
            case MENU_ID_MENU1:
                finish();

                return true;

            // 履歴を削除する
            case MENU_ID_MENU2:

                // This only opens the confirmation; the deletion itself happens in the positive
                // button set in onResume.
                dlg.show();

                break;

            default:
                return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }

    /**
     * 履歴一覧を表示するためのListViewAdapterです。<br>
     */
    private final class SmlPackageListAdapter extends ArrayAdapter<SmlPackage> {

        public SmlPackageListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is passed in, and every field
            // is then refilled for the current position.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(BookmarkActivity.this);
                convertView = layoutInflater.inflate(R.layout.bookmark_item, null);
            }

            SmlPackage smlPackage = getItem(position);

            // リストのイメージを埋め込み
            ImageView imageView = (ImageView) convertView.findViewById(R.id.smlbookmark_image);
            imageView.setImageBitmap(smlPackage.getIconImage(getContext()));

            // リストの保存日付を埋め込み
            TextView dateText = (TextView) convertView.findViewById(R.id.smlbookmark_date);
            // A new formatter is built for each row; the pattern gives year, month, day, hour and
            // minute with Japanese unit characters.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分", Locale.JAPAN);
            dateText.setText(sdf.format(smlPackage.getDate()));

            // リストのタイトルを埋め込み
            TextView titleText = (TextView) convertView.findViewById(R.id.smlbookmark_title);
            titleText.setText(smlPackage.getTitle());

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an entry is removed.
            return position;
        }

        /**
         * 該当のindexデータを返却
         */
        @Override
        public SmlPackage getItem(int index) {
            // getItem and getCount read SmlPackagesCopy rather than the adapter's own storage,
            // which stays empty because nothing is added to it; that is why calling
            // notifyDataSetChanged after changing the list is enough.
            return SmlPackagesCopy.get(index);
        }

        /**
         * データ数を返却
         */
        @Override
        public int getCount() {
            return SmlPackagesCopy.size();
        }

        /**
         * 該当の要素を削除
         */
        @Override
        public void remove(SmlPackage deleteobj) {
            // Deletes the icon file if the entry names one, removes the entry and rewrites the
            // history file; any exception is logged and skips the rest of the try. The
            // empty-layout check and notification below run either way.
            try {
                if(!deleteobj.getIconName().equals("")) {
                    //アイコン存在していた場合のみ削除
                    File deleteFile = deleteobj.getIconFile();
                    deleteFile.delete();
                }
                SmlPackagesCopy.remove(deleteobj);

                // 削除後の履歴ファイル保存
                File outData = getCacheDir();
                BookmarkUtils.remakeHistory(SmlPackagesCopy, outData.getPath());
            }
            catch(Exception ex) {
                Log.e(TAG, "Error:", ex);
            }
            if(SmlPackagesCopy.size()==0) {
                setContentView(R.layout.bookmark_empty);
            }
            notifyDataSetChanged();
        }

        /**
         * リロード処理
         */
        public void reload() {
            try {
                File outData = getCacheDir();
                // historyListLoad reads the history from the cache directory path; the sorted
                // result is copied one by one into a fresh SmlPackagesCopy, so deletions touch
                // only the copy and SmlPackages keeps the full loaded list.
                SmlPackages = BookmarkUtils.historyListLoad(BookmarkActivity.this, outData.getPath());

                // 日付順でソート
                SmlPackages = BookmarkUtils.sortByDate(SmlPackages);

                SmlPackagesCopy = new ArrayList<SmlPackage>();
                SmlPackagesCopy.clear();

                for (SmlPackage objPackage : SmlPackages ){
                    SmlPackagesCopy.add(objPackage);
                }

                notifyDataSetChanged();
            }
            catch (IOException e) {
                Log.e(TAG, "Error:", e);
                // On a read failure the adapter gets an empty list, which makes onCreate show the
                // empty layout.
                SmlPackagesCopy = new ArrayList<SmlPackage>();
            }
        }
    }
}
