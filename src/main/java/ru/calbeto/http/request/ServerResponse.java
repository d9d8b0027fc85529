/*
 * Base for parsed server replies. The payload constructor expects a JSON object holding a
 * "response" object and passes it to parseResponse. Any exception there, including an "error"
 * result, marks the reply failed and stores the exception message in text. Subclasses override
 * parseResponse to read their own fields.
 */
package ru.calbeto.http.request;

import lombok.SneakyThrows;
import org.json.JSONObject;

import ru.calbeto.taxi.driver.util.Logger;

public abstract class ServerResponse {
    protected boolean failed = false;
    boolean hasWarning = false;
    boolean hasMessage = false;
    protected String action;
    protected String text;

    public ServerResponse() {
        // Only this constructor sets text to ""; after parsing it stays null unless a warning,
        // message or failure sets it.
        text = "";
    }

    public ServerResponse(String payload) {
        try {
            JSONObject result = new JSONObject(payload);
            JSONObject response = result.getJSONObject("response");
            if (response != null) {
                // Runs inside the superclass constructor, so an override runs before the
                // subclass's own field initializers.
                parseResponse(response);
            } else {
                throw new NullPointerException("No server answer");
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            failed = true;
            text = ex.getMessage();
        }
    }

    @SneakyThrows
    protected void parseResponse(JSONObject response) {
        if (response.has("result") && response.getString("result").equalsIgnoreCase("error")) {
            throw new Exception(response.getString("message"));
        } else {
            // Example: {"result":"warning","message":"m","action":"a"} sets hasWarning, text "m"
            // and action "a". Other result values leave both flags false.
            if (response.has("result") && response.getString("result").equalsIgnoreCase("warning")) {
                hasWarning = true;
                text = response.getString("message");
            } else if (response.has("result") && response.getString("result").equalsIgnoreCase("message")) {
                hasMessage = true;
                text = response.getString("message");
            }
            // Read for every result other than "error", and also when no result key is present.
            if (response.has("action")) {
                action = response.getString("action");
            }
        }
    }

    public final boolean isFailed() {
        return this.failed;
    }
}
