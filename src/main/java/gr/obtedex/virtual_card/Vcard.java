/*
 * Models a member card and converts it between the scanned code's JSON and a storage JSON. The
 * scanned form goes through makeVcardFromQrcodeJsonFormat into the field constructor; the storage
 * form is written by toJSON and read back by the String constructor. Both constructors end by
 * deriving the token-saving script address from imageResource, memberId and the current push
 * token. The QR image URL is filled in later from an HTML img tag. equals and hashCode use only
 * five identity fields.
 */
package gr.obtedex.virtual_card;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class Vcard {
    private String imageResource;
    private String memberId;
    private String memberName;
    private String phoneNumber;
    private String url;
    private String qrcodeUrl;
    /**
     * Stays "no image" until setQrcodeImageResourceFromHtmlImageTag finds a quoted src value.
     * toJSON writes it and the String constructor reads it back.
     */
    private String newImageQrcodeResource = "no image";
    private String member_login_url;
    private String urlOfScriptThatSaveTokenInDB;
    /**
     * False until setTokenInDB, or stored JSON holding "true", sets it. toJSON saves it, but it
     * takes no part in equals.
     */
    private boolean tokenInDB = false;


    @Override
    public String toString() {
        return "Vcard{" +
                "imageResource='" + imageResource + '\'' +
                ", memberId='" + memberId + '\'' +
                ", memberName='" + memberName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", url='" + url + '\'' +
                ", qrcodeUrl='" + qrcodeUrl + '\'' +
                ", newImageQrcodeResource='" + newImageQrcodeResource + '\'' +
                ", member_login_url='" + member_login_url + '\'' +
                '}';
    }

    public Vcard(String imageResource, String memberId, String memberName, String phoneNumber, String url,String member_login_url) {
        this.imageResource = imageResource;
        this.memberId = memberId;
        this.memberName = memberName;
        this.phoneNumber = phoneNumber;
        this.url = url;
        // Derived once here: for example, url "u", memberId "7" and phoneNumber "69" give
        // "u?id=7&mobile=69". The setters for these fields do not rebuild it.
        this.qrcodeUrl = url + "?id=" + memberId + "&mobile=" + phoneNumber;
        this.member_login_url = member_login_url;
        setUrlOfScriptThatSaveTokenInDB();
    }

    /**
     * Reads the format that toJSON writes. On JSONException the fields read so far stay set, the
     * rest stay null, and the script address is not built. A StringIndexOutOfBoundsException from
     * an imageResource without "images" is not caught here and reaches the caller.
     */
    public Vcard(String vcard) {
        try {
            JSONObject json = new JSONObject(vcard);
            imageResource = json.getString("imageResource");
            memberId = json.getString("memberId");
            memberName = json.getString("memberName");
            phoneNumber = json.getString("phoneNumber");
            url = json.getString("url");
            qrcodeUrl = json.getString("qrcodeUrl");
            newImageQrcodeResource = json.getString("newImageQrcodeResource");
            member_login_url = json.getString("member_login_url");
            // toJSON writes the flag as the text "true" or "false", which optBoolean accepts; a
            // missing key gives false.
            tokenInDB = json.optBoolean("tokenInDB");
            // Rebuilt rather than read, so it picks up the current push token.
            setUrlOfScriptThatSaveTokenInDB();


        } catch (JSONException e) {
            Log.d("exception","exception");
            e.printStackTrace();
        }

    }

    public String getMember_login_url() {
        return member_login_url;
    }

    public void setMember_login_url(String member_login_url) {
        this.member_login_url = member_login_url;
    }

    public String getImageResource() {
        return imageResource;
    }

    public void setImageResource(String imageResource) {
        this.imageResource = imageResource;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getQrcodeUrl() {
        return qrcodeUrl;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getNewImageQrcodeResource() {
        return newImageQrcodeResource;
    }


    /**
     * Compares imageResource, memberId, memberName, phoneNumber and url, treating two nulls as
     * equal. Cards that differ only in qrcodeUrl, the QR image, member_login_url or the token
     * fields count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vcard vcard = (Vcard) o;

        if (imageResource != null ? !imageResource.equals(vcard.imageResource) : vcard.imageResource != null)
            return false;
        if (memberId != null ? !memberId.equals(vcard.memberId) : vcard.memberId != null)
            return false;
        if (memberName != null ? !memberName.equals(vcard.memberName) : vcard.memberName != null)
            return false;
        if (phoneNumber != null ? !phoneNumber.equals(vcard.phoneNumber) : vcard.phoneNumber != null)
            return false;
        return url != null ? url.equals(vcard.url) : vcard.url == null;
    }

    /**
     * Hashes the same five fields as equals, in the same order, with the usual 31 multiplier and a
     * null counting as 0, so equal cards hash equally.
     */
    @Override
    public int hashCode() {
        int result = imageResource != null ? imageResource.hashCode() : 0;
        result = 31 * result + (memberId != null ? memberId.hashCode() : 0);
        result = 31 * result + (memberName != null ? memberName.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    /**
     * Builds the text by concatenation, with tokenInDB as a quoted string. A null field is written
     * as the quoted text "null", which the String constructor reads back as that text rather than
     * as null.
     */
    public String toJSON() {
        return "{\n" +
                "        \"imageResource\":\"" + imageResource + "\",\n" +
                "           \"memberId\" :\"" + memberId + "\",\n" +
                "            \"memberName\":\"" + memberName + "\",\n" +
                "            \"phoneNumber\":\"" + phoneNumber + "\",\n" +
                "            \"url\":\"" + url + "\",\n" +
                "            \"qrcodeUrl\":\"" + qrcodeUrl + "\",\n" +
                "            \"member_login_url\":\"" + member_login_url + "\",\n" +
                "            \"urlOfScriptThatSaveTokenInDB\":\"" + urlOfScriptThatSaveTokenInDB + "\",\n" +
                "            \"tokenInDB\":\"" + tokenInDB + "\",\n" +
                "             \"newImageQrcodeResource\":\"" + newImageQrcodeResource + "\"\n" +
                "        }";
    }

    /**
     * Reads the short keys of the scanned code ("bg", "id", "name", "mobile"); returns null when
     * any key is missing, the text is not JSON or "bg" has no "images" folder.
     */
    public static Vcard makeVcardFromQrcodeJsonFormat(String jsonVcard) {

        try {
            JSONObject json = new JSONObject(jsonVcard);
            String imageResource = json.getString("bg");
            String id = json.getString("id");
            String memberName = json.getString("name");
            String phoneNumber = json.getString("mobile");
            String url = json.getString("url");
            String member_login_url = json.getString("member_login_url");
            // The constructor derives qrcodeUrl and the script address, so a card built here
            // already carries the current push token.
            return new Vcard(imageResource, id, memberName, phoneNumber, url,member_login_url);

        } catch (JSONException | StringIndexOutOfBoundsException e) {
            Log.d("JSONvCardError","JSONvCardError");
            e.printStackTrace();
        }
        return null;
    }


    public void setQrcodeImageResourceFromHtmlImageTag(String qrcodeImageWithHtmlTags) {
        // The image url is the quoted value that follows "src"
        int posImage = qrcodeImageWithHtmlTags.indexOf("src");
        // Takes the first quote after "src". If "src" is absent, indexOf returns -1 and the search
        // starts at the beginning of the string; with no quoted value the image stays as it was.
        posImage = qrcodeImageWithHtmlTags.indexOf("\"", posImage);
        // For example, for <img src="q.png"> the first quote is at 9, this gives q.png"> and the
        // next quote cuts it to q.png.
        String qrcodeUrlImage = qrcodeImageWithHtmlTags.substring(posImage + 1);
        posImage = qrcodeUrlImage.indexOf("\"");
        if (posImage < 0) {
            return;
        }
        qrcodeUrlImage = qrcodeUrlImage.substring(0, posImage);
        newImageQrcodeResource = qrcodeUrlImage;
    }
    /**
     * The script address is the part of imageResource before "images", e.g. "h/images/a.png" gives
     * "h/set-token.php?...". If "images" is absent, substring(0, -1) throws, and the scanned code's
     * factory gives no card; a null token is appended as the text "null".
     */
    public void setUrlOfScriptThatSaveTokenInDB() {
        int position = imageResource.indexOf("images");
        urlOfScriptThatSaveTokenInDB = imageResource.substring(0, position) + "set-token.php?customer_id=" + memberId + "&token_id=" + FirebaseInstanceId.getInstance().getToken();
    }

    public String getUrlOfScriptThatSaveTokenInDB() {
        return urlOfScriptThatSaveTokenInDB;
    }

    public boolean isTokenInDB() {
        return tokenInDB;
    }

    public void setTokenInDB(boolean tokenInDB) {
        this.tokenInDB = tokenInDB;
    }
}
