package com.galdador.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the maker's online FAQ (help) service: answers GET /faq/DEPT, which the daemon
 * stand-in's server hands over, with the question list of that department. The list is read from
 * faq/DEPT.json in the daemon's data folder: a JSON array of questions {"title", "url" of the
 * answer page}, listed in that order.
 */
public final class FaqServer {

    private FaqServer() {
    }

    /** The reply {"faqList":[{"title","linkUrl"}]} for the department, or null when it has no file. */
    public static JSONObject answer(File faqFolder, String dept) throws IOException, JSONException {
        File file = new File(faqFolder, new File(dept).getName() + ".json");
        if (!file.isFile()) {
            return null;
        }
        JSONArray questions = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            list.put(new JSONObject().put("title", question.getString("title")).put("linkUrl", question.getString("url")));
        }
        return new JSONObject().put("faqList", list);
    }
}
