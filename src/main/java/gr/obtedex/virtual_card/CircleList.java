/*
 * Keeps a cyclic cursor over its own ArrayList elements. getNextElement and getPreviousElement
 * step the cursor forward or back, wrapping past either end, and getCurrentIndexFromAll renders
 * the 1-based position together with the size. The cursor starts at -1, so the first
 * getNextElement returns element 0 and the first getPreviousElement returns the last element.
 */
package gr.obtedex.virtual_card;

import android.util.Log;

import gr.App;
import gr.welnenia.smartmobiles.R;

import java.util.ArrayList;

public class CircleList<T> extends ArrayList<T> {
    /**
     * -1 means no element has been chosen yet. On an empty list either step call throws, because
     * the index it reaches (0 or -1) is out of range.
     */
    private int startingPoint = -1;

    public String getCurrentIndexFromAll() {
        Log.d("message", App.getResourcesStatic().getString(R.string.CircleList_card));
        currentIndexFromAll = App.getResourcesStatic().getString(R.string.CircleList_card) + (startingPoint + 1) + App.getResourcesStatic().getString(R.string.CircliList_sum_of_cards) + super.size();
        return currentIndexFromAll;
    }

    private int currentIndex;
    private String currentIndexFromAll;

    public T getNextElement() {
        startingPoint++;
        if (startingPoint > super.size() - 1) {
            startingPoint = 0;
        }
        currentIndex = startingPoint;
        T nextCard = super.get(startingPoint);
        Log.d("startingPoint ", "" + startingPoint);
        return nextCard;
    }

    public T getPreviousElement() {
        startingPoint--;
        if (startingPoint < 0) {
            startingPoint = super.size() - 1;
        }
        currentIndex = startingPoint;
        T previouscard = super.get(startingPoint);
        Log.d("startingPoint ", "" + startingPoint);
        return previouscard;
    }

    public void setStartingPoint(int startingPoint) {
        // For example, with size 3, setStartingPoint(5) gives 0 and setStartingPoint(-2) gives 2;
        // in-range values are kept as they are.
        if (startingPoint > super.size() - 1) {
            startingPoint = 0;
        }
        if (startingPoint < 0) {
            startingPoint = super.size() - 1;
        }
        this.startingPoint = startingPoint;
        currentIndex = startingPoint;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}
