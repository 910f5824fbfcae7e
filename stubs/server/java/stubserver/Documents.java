/*
 * Builds an HTML page from a sent item's record and wraps its UTF-8 bytes in a State.Document
 * whose identifier joins "doc-", the item identifier and the given version. When State holds the
 * form for the item's iterationId, collectLabels walks the first view's pages, sections,
 * questions, footers and nested pages to map identifiers to display names; any identifier without
 * a name is printed as the raw identifier. renderPages recurses into each row, adding "_" and the
 * row index to the postfix and one heading level per nesting. renderAnswers uses that postfix to
 * match an answer to an attachment by key, showing its file name and size in place of the
 * formatted value.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Renders a received data record into the HTML document listed with its sent item. */
final class Documents {

    private Documents() {
    }

    static State.Document create(State state, State.SentItem item, int version) {
        Map<String, String> labels = new HashMap<>();
        JsonObject form = state.items.containsKey(item.iterationId) ? state.itemJson(item.iterationId) : null;
        if (form != null && form.has("views") && form.getAsJsonArray("views").size() > 0) {
            collectLabels(form.getAsJsonArray("views").get(0).getAsJsonObject().getAsJsonArray("pages"), labels);
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(StubServer.html(item.name)).append("</title></head><body>\n<h1>").append(StubServer.html(item.name))
                .append("</h1>\n<p>Form: ").append(StubServer.html(form != null ? str(form, "name") : item.iterationId))
                .append("<br>Reference: ").append(StubServer.html(item.referenceNumber))
                .append("<br>Submitted: ").append(StubServer.html(item.uploaded))
                .append("<br>By: ").append(StubServer.html(item.username)).append("</p>\n");
        renderPages(html, item.record.getAsJsonArray("pages"), "", labels, item, 2);
        if (!item.attachments.isEmpty()) {
            html.append("<h2>Attachments</h2>\n<ul>\n");
            for (State.Attachment attachment : item.attachments.values()) {
                html.append("<li>").append(StubServer.html(attachment.uploadName)).append(": ")
                        .append(StubServer.html(attachment.fileName)).append(" (").append(attachment.data.length).append(" bytes)</li>\n");
            }
            html.append("</ul>\n");
        }
        html.append("</body></html>\n");

        State.Document document = new State.Document();
        document.identifier = "doc-" + item.identifier + "-" + version;
        document.name = item.name;
        document.type = "Html";
        document.extension = "html";
        document.mimeType = "text/html";
        document.data = html.toString().getBytes(StandardCharsets.UTF_8);
        return document;
    }

    private static void collectLabels(JsonArray pages, Map<String, String> labels) {
        if (pages == null) {
            return;
        }
        for (JsonElement pageItem : pages) {
            JsonObject page = pageItem.getAsJsonObject().getAsJsonObject("page");
            labels.put(str(page, "identifier"), str(page, "name"));
            for (JsonElement sectionItem : page.getAsJsonArray("sections")) {
                JsonObject section = sectionItem.getAsJsonObject().getAsJsonObject("section");
                labels.put(str(section, "identifier"), str(section, "name"));
                collectQuestions(section.getAsJsonArray("questions"), labels);
                if (section.has("footer")) {
                    collectQuestions(section.getAsJsonObject("footer").getAsJsonArray("questions"), labels);
                }
                collectLabels(section.getAsJsonArray("pages"), labels);
            }
        }
    }

    private static void collectQuestions(JsonArray questions, Map<String, String> labels) {
        if (questions == null) {
            return;
        }
        for (JsonElement questionItem : questions) {
            JsonObject question = questionItem.getAsJsonObject().getAsJsonObject("question");
            labels.put(str(question, "identifier"), str(question, "questionText"));
        }
    }

    /** Attachment answers are named as the app uploads them: "attach_" + question id + row path + "_" + index. */
    private static void renderPages(StringBuilder html, JsonArray pages, String postfix, Map<String, String> labels,
                                    State.SentItem item, int level) {
        if (pages == null) {
            return;
        }
        for (JsonElement pageElement : pages) {
            JsonObject page = pageElement.getAsJsonObject();
            if (level == 2) {
                html.append("<h2>").append(StubServer.html(label(labels, str(page, "pageId")))).append("</h2>\n");
            }
            JsonArray sections = page.getAsJsonArray("sections");
            for (int s = 0; sections != null && s < sections.size(); s++) {
                JsonObject section = sections.get(s).getAsJsonObject();
                html.append("<h").append(level + 1).append(">").append(StubServer.html(label(labels, str(section, "sectionId"))))
                        .append("</h").append(level + 1).append(">\n");
                renderAnswers(html, section.getAsJsonArray("answers"), postfix, labels, item);
                JsonArray rows = section.getAsJsonArray("rows");
                for (int r = 0; rows != null && r < rows.size(); r++) {
                    html.append("<p>Row ").append(r + 1).append("</p>\n<div style=\"margin-left:2em\">\n");
                    renderPages(html, rows.get(r).getAsJsonObject().getAsJsonArray("pages"), postfix + "_" + r, labels, item, level + 1);
                    html.append("</div>\n");
                }
                if (section.has("footer") && section.get("footer").isJsonObject()) {
                    renderAnswers(html, section.getAsJsonObject("footer").getAsJsonArray("answers"), postfix, labels, item);
                }
            }
        }
    }

    private static void renderAnswers(StringBuilder html, JsonArray answers, String postfix, Map<String, String> labels,
                                      State.SentItem item) {
        if (answers == null || answers.size() == 0) {
            return;
        }
        html.append("<table border=\"1\">\n");
        for (JsonElement answerElement : answers) {
            JsonObject answer = answerElement.getAsJsonObject();
            String questionId = str(answer, "questionId");
            JsonArray values = answer.has("answers") && answer.get("answers").isJsonArray() ? answer.getAsJsonArray("answers") : new JsonArray();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                State.Attachment attachment = item.attachments.get("attach_" + questionId + postfix + "_" + i);
                text.append(attachment != null ? attachment.fileName + " (" + attachment.data.length + " bytes)" : format(values.get(i)));
            }
            html.append("<tr><th>").append(StubServer.html(label(labels, questionId))).append("</th><td>")
                    .append(StubServer.html(text.toString())).append("</td></tr>\n");
        }
        html.append("</table>\n");
    }

    private static String format(JsonElement value) {
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        if (!value.isJsonObject()) {
            return value.toString();
        }
        JsonObject object = value.getAsJsonObject();
        if (object.has("currency") && object.has("value")) {
            return object.get("value").getAsString() + " " + object.get("currency").getAsString();
        }
        if (object.has("coordinates") && object.get("coordinates").isJsonObject()) {
            JsonObject c = object.getAsJsonObject("coordinates");
            return c.get("latitude").getAsString() + ", " + c.get("longitude").getAsString();
        }
        if (object.has("barcodeValue")) {
            return str(object, "barcodeValue");
        }
        if (object.has("filename")) {
            return str(object, "filename");
        }
        return object.toString();
    }

    private static String label(Map<String, String> labels, String id) {
        String label = labels.get(id);
        return label != null ? label : id;
    }

    static String str(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
