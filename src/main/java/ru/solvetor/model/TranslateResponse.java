/*
 * Gson model of a translated text read from trans_text, with a setter so it can also be filled
 * locally.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class TranslateResponse {

    @SerializedName("trans_text")
    private String transText;

    public String getTransText() {
        return transText;
    }

    public void setTransText(String transText) {
        this.transText = transText;
    }


}
