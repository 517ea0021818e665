package app.json;

import com.google.gson.Gson;

/** JSON text for the platform channel; field names come from Gson's SerializedName. */
public final class JsonEncoder {
    private final Gson gson = new Gson();

    public String encode(Object value) {
        return gson.toJson(value);
    }
}
