/*
 * Runs a mobile form as a wizard. On each call the visible pages are recomputed from all collected
 * answers, currentPageIdx points into that list, and show opens the activity for the current page
 * type or the finish screen. The saveFormData overloads and the lookups find or create the
 * FormCompletionPage for a page index, and validateCurrentPage checks a page's required items
 * against the answers. saveLocally puts form and answers into AppData's mobile form list and
 * writes the list to disk, and the two nested AsyncTasks write to disk off the main thread before
 * returning to the accident overview. Most methods dereference form or formCompletion, so both
 * must be set first.
 */
package eu.torralor.fiemobility.data.dao;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.accident.AccidentOverviewActivity;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolDriverActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormCarActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormFinishActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormImagesActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormInputsViewActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormListViewActivity;
import eu.torralor.fiemobility.ui.mobileform.MoblieFormSignatureActivity;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MobileFormController {

    public static String tempStoreFilename = "mobile-forms-v1.dat";

    public Form form = null;
    public FormCompletion formCompletion;
    /**
     * Index into the list from getPages, not into form.pages; the value equal to that list's size
     * means the finish screen.
     */
    public Integer currentPageIdx = 0;

    /**
     * Null until the first saveLocally, then the id of the entry last stored, so the next save can
     * drop that entry.
     */
    public String localId = null;
    public Boolean saveStatus = false;
    public Class returnActivity = null;

    /**
     * Merges the parameters of all completion pages into one map in list order, so a key found on
     * two pages keeps the later page's value, and passes the map to form.getVisiblePages. Nothing
     * is cached, so each call reflects the current answers.
     */
    public ArrayList<FormPage> getPages(){
        HashMap<String, String> parameters = new HashMap<>();
        for(FormCompletionPage page : formCompletion.pages){
            for (String key : page.params.keySet()){
                parameters.put(key, page.params.get(key));
            }
        }

        return form.getVisiblePages(parameters);
    }

    /**
     * The finish screen counts as a step of its own, hence the two additions: index 2 with 3
     * visible pages reads "3/4".
     */
    public String getStatusLabel(){
        Integer pageCount = getPages().size();
        return (currentPageIdx + 1) + "/" + (pageCount + 1);
    }

    /**
     * The same ratio as a percentage, cut to a whole number by intValue: 3 / 4 gives 75, and 1 / 3
     * gives 33.
     */
    public Integer getStatusPercentage(){
        Integer current = (currentPageIdx + 1);
        Integer pageCount = getPages().size() + 1;
        return Double.valueOf(Double.valueOf(current) / Double.valueOf(pageCount) * 100.0).intValue();
    }

    /**
     * Moves on only while the index is below the page count, so the index stops at the finish
     * screen, and a call there neither moves nor shows anything.
     */
    public void nextPage(AppCompatActivity act){
        if (getPages().size() > currentPageIdx){
            currentPageIdx++;
            show(act);
        }
    }

    /**
     * currentPageIdx equal to the visible page count opens the finish screen, and an unknown page
     * type opens nothing. Driver pages reuse the handover driver activity, told by "return_type"
     * to work on this form.
     */
    public void show(AppCompatActivity act){
        ArrayList<FormPage> pages = getPages();
        if (currentPageIdx == pages.size()){
            Intent intent = new Intent(act, MobileFormFinishActivity.class);
            act.startActivity(intent);
            act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            // An index greater than the page count makes pages.get throw, so currentPageIdx has to
            // stay within 0 to the count.
            FormPage page = pages.get(currentPageIdx);
            if(page.type.equals("INPUTS")){
                Intent intent = new Intent(act, MobileFormInputsViewActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("IMAGES")){
                Intent intent = new Intent(act, MobileFormImagesActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("DRIVER_1") || page.type.equals("DRIVER_2")){
                Intent intent = new Intent(act, HandoverProtocolDriverActivity.class);
                intent.putExtra("page", page);
                intent.putExtra("return_type", "mobile");
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("SINGATURE_CREATOR") ||
                    page.type.equals("SINGATURE_DRIVER_1") ||
                    page.type.equals("SINGATURE_DRIVER_2")){
                Intent intent = new Intent(act, MoblieFormSignatureActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("CAR")){
                Intent intent = new Intent(act, MobileFormCarActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("LIST")){
                Intent intent = new Intent(act, MobileFormListViewActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }
    }

    /**
     * Only lowers the index; no screen is opened here.
     */
    public void prevPage(){
        currentPageIdx--;
    }

    /**
     * Speichert einen Wert in die Form-Instance ab.
     *
     * @param pageIdx Wo speichern?
     * @param value Was?
     */
    public void saveFormData(Integer pageIdx, FormPageListValue value){
        // pageIdx here indexes form.pages, the full page list, and the list entry's value is saved
        // under that page's name.
        saveFormData(pageIdx, form.pages.get(pageIdx).name, value.value);
    }

    /**
     * Speichert einen Wert in die Form-Instance ab.
     *
     * @param pageIdx Wo speichern?
     * @param value Was?
     */
    public void saveFormData(Integer pageIdx, User value){
        // The page is created when missing, so the user is always set, replacing any earlier one.
        FormCompletionPage page = getFormCompletionPage(pageIdx);
        if (page != null){
            page.user = value;
        }
    }

    /**
     * Speichert einen Wert in die Form-Instance ab.
     *
     * @param pageIdx Wo speichern?
     * @param paramName Welcher Parameter?
     * @param value Was?
     */
    public void saveFormData(Integer pageIdx, String paramName, String value){
        // Creates the completion page first if needed, so a save to a new page index still stores
        // the value.
        FormCompletionPage page = getFormCompletionPage(pageIdx);
        page.params.put(paramName, value);
    }

    /**
     * For an existing attachment of that name, only the image is copied over and the passed object
     * is discarded. Otherwise the passed object itself joins the page's attachments.
     */
    public void saveFormData(Integer pageIdx, String attachmentName, FormCompletionAttachment value){
        FormCompletionAttachment existingAttachment = findAttachment(pageIdx, attachmentName);
        if(existingAttachment != null){
            existingAttachment.image = value.image;
        } else {
            FormCompletionPage page = getFormCompletionPage(pageIdx);
            page.attachments.add(value);
        }
    }

    /**
     * Even a lookup adds an empty completion page for pageIdx when none exists.
     */
    public FormCompletionAttachment findAttachment(Integer pageIdx, String name){
        FormCompletionPage page = getFormCompletionPage(pageIdx);
        return page.findAttachment(name);
    }

    /**
     * Also creates the completion page when it is missing.
     */
    public void removeFormData(Integer pageIdx, String paramName){
        FormCompletionPage page = getFormCompletionPage(pageIdx);
        page.removeParam(paramName);
    }

    /**
     * Finds the page by pageIndex with equals, so boxed Integers compare by value; otherwise it
     * appends a new page with that index, so it never returns null.
     */
    public FormCompletionPage getFormCompletionPage(Integer idx){
        for(FormCompletionPage page : formCompletion.pages){
            if (page.pageIndex.equals(idx)){
                return page;
            }
        }

        FormCompletionPage newPage = new FormCompletionPage();
        newPage.pageIndex = idx;
        formCompletion.pages.add(newPage);
        return newPage;
    }

    /**
     * Replaces the entry stored under localId with a new one, whose id becomes localId. form and
     * formCompletion are stored by reference, not copied.
     */
    public Boolean saveLocally(Context ctx){
        TempForm temp = new TempForm();

        if (localId != null) {
            int index = AppData.getInstance().findMobileFormByIndexLocalId(localId);
            if (index >= 0){
                AppData.getInstance().mobileFormsTemp.remove(index);
            }
        }
        // The new id is the current time to the second, formatted "yyyy-MM-dd HH:mm:ss".
        temp.localId = AppUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        localId = temp.localId;
        temp.form = form;
        temp.formCompletion = formCompletion;

        // The entry is already in AppData's list before the disk write, so a false result leaves
        // it there with localId pointing at it.
        AppData.getInstance().addToLocalMobileFormsList(temp);
        return AppData.getInstance().saveMobileFormsLocally(ctx);
    }

    /**
     * Returns the first non-empty value across the completion pages in list order, or null. Here
     * the first page with the name wins, whereas in getPages the last one does.
     */
    public String findValue(String name){
        for(FormCompletionPage page : formCompletion.pages){
            String value = page.getParamByName(name);
            if (!value.equals("")){
                return value;
            }
        }
        return null;
    }

    /**
     * pageIndex is an index into form.pages, not into the visible list. Returns the user of the
     * first completion page whose form page has type DRIVER_1, or null if none.
     */
    public User findDriver1(){
        for (FormCompletionPage completionPage : formCompletion.pages) {
            if (form.pages.get(completionPage.pageIndex).type.equals("DRIVER_1")){
                return completionPage.user;
            }
        }
        return null;
    }

    /**
     * As findDriver1, for type DRIVER_2.
     */
    public User findDriver2(){
        for (FormCompletionPage completionPage : formCompletion.pages) {
            if (form.pages.get(completionPage.pageIndex).type.equals("DRIVER_2")){
                return completionPage.user;
            }
        }
        return null;
    }


    /**
     * Collects the error label of each required item whose value fails the check, in item order;
     * an empty list means the page passes. Values come from findValue, so an answer stored under
     * the item's name on any completion page counts, not only one on this page.
     */
    public ArrayList<String> validateCurrentPage(FormPage page){
        ArrayList<String> list = new ArrayList<>();
        for(FormPageItem item : page.items){
            if (item.required){
                String value = findValue(item.name);
                // Without a minimum, a value that is missing or only whitespace fails.
                if (item.min == null) {
                    if (value == null) {
                        list.add(item.getErrorLabel());
                    } else {
                        if ("".equals(value.trim())) {
                            list.add(item.getErrorLabel());
                        }
                    }
                } else {
                    if (value == null){
                        list.add(item.getErrorLabel());
                    } else {
                        // With a minimum, the trimmed length is compared. With min 5, "  abc "
                        // trims to "abc", length 3, and fails, while "abcde" passes; a blank value
                        // fails even when min is 0.
                        value = value.trim();
                        Integer len = value.length();
                        if ("".equals(value) || len < item.min){
                            list.add(item.getErrorLabel());
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * After a form has been submitted, writes AppData's mobile form list to disk in the
     * background. It then opens the accident overview whether or not the write worked, showing a
     * toast first when it did not.
     */
    public final static class SaveToDiskOperation_FNOL_After_Submit extends android.os.AsyncTask<Void, Void, String> {
        public AppCompatActivity act = null;
        public Context ctx = null;
        public SaveToDiskOperation_FNOL_After_Submit(AppCompatActivity act, Context ctx){
            this.act = act;
            this.ctx = ctx;
        }
        @Override
        protected String doInBackground(Void... params) {
            // The Boolean result travels as its string form, "true" or "false", and onPostExecute
            // compares it against "true".
            return AppData.getInstance().saveMobileFormsLocally(ctx).toString();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!"true".equals(success)) {
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
            }
            Intent i = new Intent(act, AccidentOverviewActivity.class);
            // If an overview is already in the task, CLEAR_TOP closes the activities above it
            // instead of stacking another one on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(i);
        }
    }

    /**
     * Saves through saveLocally of AppData's mobileFormCompletion in the background, then opens
     * the accident overview only when that save returned true.
     */
    public final static class SaveToDiskOperation_FNOL extends android.os.AsyncTask<Void, Void, String> {
        public AppCompatActivity act = null;
        public Context ctx = null;
        public SaveToDiskOperation_FNOL(AppCompatActivity act, Context ctx){
            this.act = act;
            this.ctx = ctx;
        }
        @Override
        protected String doInBackground(Void... params) {
            // toString turns the Boolean returned by saveLocally into "true" or "false" for
            // onPostExecute.
            return AppData.getInstance().mobileFormCompletion.saveLocally(ctx).toString();
        }

        @Override
        protected void onPostExecute(final String success) {
            // A failed save keeps the page and its data in memory.
            if (!"true".equals(success)) {
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
                return;
            }
            Intent i = new Intent(act, AccidentOverviewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(i);
        }
    }

}
