/*
 * Holds the result of a receipt scan: points earned, total points, the sms and email values, and a
 * message for the user. makeReceiptBonusFromJsonFormat turns the server's JSON reply into an
 * instance, or throws when the status reports a failure. The rest of the class is plain getters
 * and setters.
 */
package gr.obtedex.virtual_card;

import gr.App;
import gr.welnenia.smartmobiles.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptBonus implements Serializable {
    private int points;
    private int totalPoints;
    private int sms;
    private int email;
    private String userMessage;

    public ReceiptBonus(int points, int totalPoints, int sms, int email, String userMessage) {
        this.points = points;
        this.totalPoints = totalPoints;
        this.sms = sms;
        this.email = email;
        this.userMessage = userMessage;
    }

    /**
     * Statuses 500 and 510 become IllegalArgumentException with a localized text for the caller to
     * show. Any other status, such as 200, goes on to parsing. A missing status or field, or text
     * that is not JSON, raises JSONException.
     */
    public static ReceiptBonus makeReceiptBonusFromJsonFormat(String jsonReceiptScaner) throws IllegalArgumentException ,JSONException {
        JSONObject json = new JSONObject(jsonReceiptScaner);
            if (json.getInt("status") == 500) {
                throw new IllegalArgumentException(App.getResourcesStatic().getString(R.string.ReceiptBonus_qrcode_was_scanned));
            }
            if (json.getInt("status") == 510) {
                throw new IllegalArgumentException(App.getResourcesStatic().getString(R.string.you_can_scan_tags_from_virtual_card));
            }
            // points and totalPoints sit in the nested "message" object, while sms, email and
            // user_message are read from the top level.
            JSONObject jsonMessage = json.getJSONObject("message");
            int points = jsonMessage.getInt("points");
            int totalPoints = jsonMessage.getInt("totalPoints");
            int sms = json.getInt("sms");
            int email = json.getInt("email");
            String userMessage = json.getString("user_message");
            return new ReceiptBonus(points, totalPoints, sms, email, userMessage);

    }


    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getSms() {
        return sms;
    }

    public void setSms(int sms) {
        this.sms = sms;
    }

    public int getEmail() {
        return email;
    }

    public void setEmail(int email) {
        this.email = email;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
