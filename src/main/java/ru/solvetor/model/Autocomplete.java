/*
 * Gson model holding the suggestion strings parsed from a JSON suggests array.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Autocomplete {
    @SerializedName("suggests")
    ArrayList<String> suggests;

    public ArrayList<String> getSuggests() {
        return suggests;
    }
}
