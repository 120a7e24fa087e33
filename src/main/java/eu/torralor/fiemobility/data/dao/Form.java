package eu.torralor.fiemobility.data.dao;

import eu.torralor.fiemobility.AppData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable form definition (handover protocol or mobile form) as the portal sends it; every
 * field starts non-null. Label maps are keyed by language code.
 */
public class Form implements Serializable {

    public Integer id = 0;
    public String key = "";
    public HashMap<String, String> label = new HashMap<>();
    public HashMap<String, String> finishLabels = new HashMap<>();
    public ArrayList<FormPage> pages = new ArrayList<>();
    /**
     * The raw definition as the server sent it.
     */
    public String json = "";

    /**
     * The pages, in order, whose condition is empty or whose every condition name holds exactly
     * that value in params.
     */
    public ArrayList<FormPage> getVisiblePages(HashMap<String, String> params) {
        ArrayList<FormPage> visible = new ArrayList<>();
        for (FormPage page : pages) {
            boolean matches = true;
            for (String name : page.condition.keySet()) {
                if (!page.condition.get(name).equals(params.get(name))) {
                    matches = false;
                }
            }
            if (matches) {
                visible.add(page);
            }
        }
        return visible;
    }

    public String getTitle() {
        return pickLabel(label);
    }

    public String getFinishLabel() {
        return pickLabel(finishLabels);
    }

    /**
     * Writes the form in the shape the app reads a form definition (DataManager.readForm), so the
     * server can read it back the same way.
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("key", key);
            obj.put("label", new JSONObject(label));
            obj.put("finish", new JSONObject(finishLabels));
            JSONArray arrPages = new JSONArray();
            for (FormPage page : pages) {
                JSONObject objPage = new JSONObject();
                objPage.put("type", page.type);
                objPage.put("name", page.name);
                objPage.put("min", page.min);
                objPage.put("gallery", page.gallery);
                objPage.put("image_hint", page.imageHint);
                objPage.put("query", page.query);
                JSONArray arrCondition = new JSONArray();
                for (Map.Entry<String, String> entry : page.condition.entrySet()) {
                    arrCondition.put(new JSONObject().put("name", entry.getKey()).put("value", entry.getValue()));
                }
                objPage.put("condition", arrCondition);
                objPage.put("note", new JSONObject(page.note));
                objPage.put("title", new JSONObject(page.title));
                JSONArray arrValues = new JSONArray();
                for (FormPageListValue value : page.values) {
                    arrValues.put(new JSONObject().put("value", value.value).put("label", new JSONObject(value.label)));
                }
                objPage.put("values", arrValues);
                JSONArray arrItems = new JSONArray();
                for (FormPageItem item : page.items) {
                    JSONObject objItem = new JSONObject();
                    objItem.put("name", item.name);
                    objItem.put("type", item.type);
                    objItem.put("content", item.content);
                    objItem.put("fill", item.fill);
                    objItem.put("min", item.min);
                    objItem.put("required", item.required ? "1" : "0");
                    objItem.put("label", new JSONObject(item.label));
                    objItem.put("error", new JSONObject(item.error));
                    arrItems.put(objItem);
                }
                objPage.put("items", arrItems);
                arrPages.put(objPage);
            }
            obj.put("pages", arrPages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * A deep copy (pages, items and label maps included, json kept), made by a serialization
     * round trip.
     */
    @Override
    public Form clone() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            return (Form) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The label in the current user's language, else "en", else any language, else "".
     */
    static String pickLabel(HashMap<String, String> labels) {
        String language = AppData.getInstance().currentUser != null ? AppData.getInstance().currentUser.language : null;
        if (language != null && labels.get(language) != null) {
            return labels.get(language);
        }
        if (labels.get("en") != null) {
            return labels.get("en");
        }
        for (String value : labels.values()) {
            if (value != null) {
                return value;
            }
        }
        return "";
    }

}
