/*
 * Drives a handover form as a page-by-page wizard over a Form definition and the FormCompletion
 * answers collected so far. On each call the visible pages are recomputed from all answers merged
 * together. currentPageIdx points into that visible list, and show opens the activity for the
 * current page type, or the finish screen once the index equals the list size. The saveFormData
 * overloads and the lookups find or create the FormCompletionPage for a page index. saveLocally
 * stores form and answers in AppData's handover list and writes that list to disk. Most methods
 * dereference form or formCompletion, so both must be set first.
 */
package eu.torralor.fiemobility.data.dao;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolCarActivity;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolDriverActivity;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolFinishActivity;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolImagesActivity;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolInputsViewActivity;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolListViewActivity;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolSignatureActivity;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HandoverFormController {

    public static String tempStoreFilename = "handover-forms-v1.dat";

    public Form form = null;
    public FormCompletion formCompletion;
    /**
     * Index into the list returned by getPages, not into form.pages; a value equal to that list's
     * size stands for the finish screen, so the range show accepts is 0 to the size.
     */
    public Integer currentPageIdx = 0;

    /**
     * Null until the first saveLocally; afterwards it holds the id of the entry last stored, so
     * the next save can find and drop that entry.
     */
    public String localId = null;
    public Boolean saveStatus = false;

    /**
     * Copies every parameter of every completion page into one map in list order, so when two
     * pages hold the same key the later page's value wins. The map goes to form.getVisiblePages,
     * and the list is rebuilt from the current answers on every call rather than cached.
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
     * Opens the screen for the page at currentPageIdx with the FormPage passed as the "page"
     * extra, sliding the new screen in from the right while the current one stays still. An index
     * equal to the page count opens the finish screen, and a page type matching none of the
     * branches opens nothing. An index above the count makes pages.get throw.
     */
    public void show(AppCompatActivity act){
        ArrayList<FormPage> pages = getPages();
        // currentPageIdx is unboxed for this comparison, so it compares by value.
        if (currentPageIdx == pages.size()){
            Intent intent = new Intent(act, HandoverProtocolFinishActivity.class);
            act.startActivity(intent);
            act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            FormPage page = pages.get(currentPageIdx);
            if(page.type.equals("INPUTS")){
                Intent intent = new Intent(act, HandoverProtocolInputsViewActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("IMAGES")){
                Intent intent = new Intent(act, HandoverProtocolImagesActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("DRIVER_1") || page.type.equals("DRIVER_2")){
                Intent intent = new Intent(act, HandoverProtocolDriverActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("SINGATURE_CREATOR") ||
                    page.type.equals("SINGATURE_DRIVER_1") ||
                    page.type.equals("SINGATURE_DRIVER_2")){
                Intent intent = new Intent(act, HandoverProtocolSignatureActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("CAR")){
                Intent intent = new Intent(act, HandoverProtocolCarActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if(page.type.equals("LIST")){
                Intent intent = new Intent(act, HandoverProtocolListViewActivity.class);
                intent.putExtra("page", page);
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }
    }

    /**
     * The finish screen counts as one extra step, so both numbers get one added: index 0 with 4
     * visible pages gives "1/5", and the finish screen itself gives "5/5".
     */
    public String getStatusLabel(){
        Integer pageCount = getPages().size();
        return (currentPageIdx + 1) + "/" + (pageCount + 1);
    }

    /**
     * Uses the same step count as getStatusLabel, as a whole-number percentage truncated by
     * intValue: index 1 of 4 visible pages is 2 / 5 * 100 = 40, and index 0 of 2 pages is 1 / 3 *
     * 100 = 33.33, giving 33.
     */
    public Integer getStatusPercentage(){
        Integer current = (currentPageIdx + 1);
        Integer pageCount = getPages().size() + 1;
        return Double.valueOf(Double.valueOf(current) / Double.valueOf(pageCount) * 100.0).intValue();
    }

    /**
     * Advances only while the index is below the visible page count, so it can reach the finish
     * screen but never pass it; on the finish screen a call does nothing, not even show.
     */
    public void nextPage(AppCompatActivity act){
        if (getPages().size() > currentPageIdx){
            currentPageIdx++;
            show(act);
        }
    }

    /**
     * Only moves the index back and opens no screen; the caller decides what to display.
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
        // Here pageIdx indexes form.pages, the full page list, and the chosen list value is stored
        // under that page's name through the string overload.
        saveFormData(pageIdx, form.pages.get(pageIdx).name, value.value);
    }

    /**
     * Speichert einen Wert in die Form-Instance ab.
     *
     * @param pageIdx Wo speichern?
     * @param value Was?
     */
    public void saveFormData(Integer pageIdx, User value){
        // getFormCompletionPage creates the page when it is missing, so the user is always
        // attached and replaces any earlier one.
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
        // The completion page is created first if missing, so saving to a new page index still
        // stores the value under paramName.
        FormCompletionPage page = getFormCompletionPage(pageIdx);
        page.params.put(paramName, value);
    }

    /**
     * When an attachment of that name already exists on the page, only its image is replaced and
     * the passed object is dropped. Otherwise the passed object itself is added, so later changes
     * to it show in the form.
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
     * The lookup creates an empty completion page for pageIdx when none exists, so even a read can
     * grow formCompletion.pages.
     */
    public FormCompletionAttachment findAttachment(Integer pageIdx, String name){
        FormCompletionPage page = getFormCompletionPage(pageIdx);
        return page.findAttachment(name);
    }

    /**
     * Also creates the completion page if it is missing before removing from it.
     */
    public void removeFormData(Integer pageIdx, String paramName){
        FormCompletionPage page = getFormCompletionPage(pageIdx);
        page.removeParam(paramName);
    }

    /**
     * Searches linearly by pageIndex using equals, so boxed Integers compare by value. When no
     * page matches, a new page with that index is appended and returned, so this method never
     * returns null.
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
     * Drops the stored entry for localId before adding a fresh one and takes the fresh entry's id,
     * so re-saving does not duplicate it. The stored TempForm holds the same form and
     * formCompletion objects as this controller.
     */
    public Boolean saveLocally(Context ctx){
        TempForm temp = new TempForm();

        if (localId != null) {
            int index = AppData.getInstance().findHandoverProtocolByIndexLocalId(localId);
            if (index >= 0){
                AppData.getInstance().handoverFormsTemp.remove(index);
            }
        }
        // The id is the current time to the second, in the form "yyyy-MM-dd HH:mm:ss".
        temp.localId = AppUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        localId = temp.localId;
        temp.form = form;
        temp.formCompletion = formCompletion;

        // The list in memory changes before the write, so when the write returns false the new
        // entry is still in AppData's list and localId already points at it.
        AppData.getInstance().addToLocalHandoverProtocolList(temp);
        return AppData.getInstance().saveHandoverProtocolsLocally(ctx);
    }

    /**
     * Searches completion pages in list order and returns the first non-empty value for the name,
     * or null if there is none. Unlike getPages, where the last page with a key wins, here the
     * first one does.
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
     * completionPage.pageIndex indexes form.pages, the full list, not the visible pages. Returns
     * the user of the first completion page whose form page has type DRIVER_1, or null when there
     * is none.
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
     * Same search as findDriver1, for pages of type DRIVER_2.
     */
    public User findDriver2(){
        for (FormCompletionPage completionPage : formCompletion.pages) {
            if (form.pages.get(completionPage.pageIndex).type.equals("DRIVER_2")){
                return completionPage.user;
            }
        }
        return null;
    }

}
