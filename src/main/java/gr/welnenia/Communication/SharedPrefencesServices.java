/*
 * Stores cards as JSON strings in private preferences under keys "vcard0", "vcard1" and on, beside
 * a card count and the position of the card last shown. Loaders read exactly the count they are
 * given, so callers must keep the count and the slots in step.
 */
package gr.welnenia.Communication;

import android.content.Context;
import android.content.SharedPreferences;

import gr.obtedex.virtual_card.CircleList;
import gr.obtedex.virtual_card.Vcard;

import java.util.ArrayList;

/**
 * The card store: the cards' JSON in numbered slots of the preferences named folder, with their
 * amount and the last card viewed.
 */
public class SharedPrefencesServices {
    private static final String AMOUNT = "amount", VCARD = "vcard", STARTING_POINT = "startingPoint";
    private final SharedPreferences preferences;

    public SharedPrefencesServices(String folder, Context context) {
        preferences = context.getSharedPreferences(folder, Context.MODE_PRIVATE);
    }

    public int loadAmount() {
        return preferences.getInt(AMOUNT, 0);
    }

    public void saveAmount(int amount) {
        preferences.edit().putInt(AMOUNT, amount).apply();
    }

    public void saveJsonObject(int index, String json) {
        preferences.edit().putString(VCARD + index, json).apply();
    }

    public ArrayList<Vcard> loadArrayList(int amount) {
        return loadCircleList(amount);
    }

    public CircleList<Vcard> loadCircleList(int amount) {
        // Reads slots 0 to amount-1 in order into a new list, one Vcard per slot's JSON.
        CircleList<Vcard> vcards = new CircleList<>();
        for (int i = 0; i < amount; i++) {
            vcards.add(new Vcard(preferences.getString(VCARD + i, "")));
        }
        return vcards;
    }

    public int loadStartingPointOfCircleList() {
        return preferences.getInt(STARTING_POINT, 0);
    }

    public void saveStartingPointOfCircleList(int startingPoint) {
        preferences.edit().putInt(STARTING_POINT, startingPoint).apply();
    }

    // removes the card in slot index and moves the later ones down one slot
    public void deleteVcard(int index, int amount) {
        // One editor holds all the moves, so the shifted slots and the lowered count are applied
        // together; reads come from the stored values, which pending edits don't change. With
        // amount 3 and index 0: slot 0 gets slot 1, slot 1 gets slot 2, slot 2 is removed and the
        // count becomes 2.
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = index; i < amount - 1; i++) {
            editor.putString(VCARD + i, preferences.getString(VCARD + (i + 1), ""));
        }
        editor.remove(VCARD + (amount - 1)).putInt(AMOUNT, amount - 1).apply();
    }
}
