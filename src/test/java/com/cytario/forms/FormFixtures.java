package com.cytario.forms;

import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.models.formdefinitions.FormModel;
import com.cytario.prontoforms.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Form definitions in the server data's format (stubs/server/data/items/form-*.json, or
 * forms/*.json in the test resources), read and opened as the app reads and opens them.
 */
public final class FormFixtures {

    private FormFixtures() {
    }

    /** The definition as the app parses the stored item. */
    public static FormModel model(String name) throws IOException {
        File data = new File(System.getProperty("stub.data", "../stubs/server/data"), "items/" + name);
        String json;
        if (data.exists()) {
            json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = FormFixtures.class.getResourceAsStream("/forms/" + name)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return JsonUtils.fromJson(json, FormModel.class);
    }

    /** A new form, opened through the application store as the form loader opens it. */
    public static Form open(String name) throws Exception {
        return ApplicationStore.getInstance().createForm(model(name));
    }

    public static QuestionWrapper question(Form form, String id) {
        return form.getDataRecordWrapper().getQuestion(id);
    }
}
