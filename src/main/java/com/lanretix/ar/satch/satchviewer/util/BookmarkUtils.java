/*
 * Keeps bookmarks in a plain text file named bookmark.txt under a base directory, four lines per
 * entry: title, URL, icon name and a yyyy-MM-dd HH:mm:ss date. historyListLoad parses the file
 * back into SmlPackage objects and addHistroy appends one entry. remakeHistory deletes the file
 * and rewrites it from a list, so the file order follows the list order. sortByDate orders a list
 * newest first.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.app.Activity;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.model.SmlPackage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BookmarkUtils {
    private static final String SML_HISTORY_FILENAME = "bookmark.txt";
    private static final String UTF8_ENC    =  "UTF-8";

    public BookmarkUtils() {

    }

    public static ArrayList<SmlPackage> historyListLoad(Activity activity, String aBasePath) throws IOException
    {
        FileReader in = null;
        BufferedReader br;
        // A missing file raises an IOException that is swallowed, giving an empty list.
        File historyFile = new File(aBasePath, SML_HISTORY_FILENAME);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        ArrayList<SmlPackage> obj = new ArrayList<SmlPackage>();
        try {
            int inc = 0;

            String title = "";
            String url = "";
            String iconName = "";
            in = new FileReader(historyFile);
            br = new BufferedReader(in);
            String line = "";
            while ((line = br.readLine()) != null) {
                // The line count modulo 4 picks the field, and the fourth line completes an entry,
                // so the lines of an unfinished last entry are dropped; for example, 9 lines give
                // 2 entries.
                switch (inc%4) {
                case 0: //title
                    title = line;
                    break;
                case 1: //url
                    url = line;
                    break;
                case 2: //iconname
                    iconName = line;
                    break;
                case 3: //date
                    SmlPackage objPackage =  new SmlPackage(new File(aBasePath));
                    objPackage.setTitle(title);
                    objPackage.setIconName(iconName);
                    objPackage.setUrl(url);
                    // A date that fails to parse ends the whole read, but the entries built before
                    // it are still returned.
                    objPackage.setDate(sdf.parse(line));
                    obj.add(objPackage);
                    break;
                }
                inc++;
            }
            in.close();
        } catch (IOException aError) {

        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return obj;
    }

    public static List<SmlPackage> sortByDate(List<SmlPackage> smlPackages){

         // Sorts a copy, so the caller's list is left as it was; the returned list is fixed-size
         // and backed by the array.
         SmlPackage[] smlList = new SmlPackage[smlPackages.size()];
         smlPackages.toArray(smlList);

         Arrays.sort(smlList, new Comparator<SmlPackage>() {
          @Override
          public int compare(SmlPackage  lhs,  SmlPackage  rhs) {
           // The arguments are swapped against the usual order, so later dates come first.
           return rhs.getDate().compareTo(lhs.getDate());

          }
         });

         return Arrays.asList(smlList);

    }

    public static boolean addHistroy(SmlPackage obj, String aBaseDir)
    {
        try {
            File file = new File(aBaseDir, SML_HISTORY_FILENAME);
            BufferedWriter bw;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            if (checkBeforeWritefile(file)) {
              // Append mode creates the file if it is absent and adds to its end.
              FileOutputStream writer = new FileOutputStream(file, true);
              bw = new BufferedWriter(new OutputStreamWriter(writer, UTF8_ENC));

                // Each value takes exactly one line, so a value that contains a line break would
                // shift the fields of every later entry on load.
                bw.append(obj.getTitle() + "\n");
                bw.append(obj.getUrl() + "\n");
                bw.append(obj.getIconName() + "\n");
                bw.append(sdf.format(obj.getDate()) + "\n");
                bw.close();

            } else {
                System.out.println(R.string.bookmark_error_write_file);
            }
        } catch(IOException e) {
            System.out.println(e);
        }

        return true;
    }

    /**
     * 書き込み前に、ファイル状況をチェックする
     */
    private static boolean checkBeforeWritefile(File file) {
        if (file.exists() && file.isFile() && file.canWrite()){
            return true;
        } else {
            return true;
        }
    }


    public static boolean remakeHistory(List<SmlPackage> smlPackages, String aBasePath)
    {
        File historyFile = new File(aBasePath, SML_HISTORY_FILENAME);
        // Deleting first makes the appends below rebuild the file from the list alone, in list
        // order.
        historyFile.delete();

        for (SmlPackage workPackage : smlPackages) {
            addHistroy(workPackage, aBasePath);
        }
        return true;
    }
}
