// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing;

/**
 * The signed data of a Facebook friend check, as the market licence service sends it:
 * "friendCode|friendID|facebookPage|userId". friendID repeats the check's nonce; userId is empty
 * when the user is not signed in to Facebook.
 */
public class FacebookQueryData {

    public final int friendCode;
    public final int friendID;
    public final String facebookPage;
    public final String userId;

    private FacebookQueryData(int friendCode, int friendID, String facebookPage, String userId) {
        this.friendCode = friendCode;
        this.friendID = friendID;
        this.facebookPage = facebookPage;
        this.userId = userId;
    }

    /**
     * @throws IllegalArgumentException when data does not have the four fields, or a number field
     *         is not a number
     */
    public static FacebookQueryData getFacebookQueryData(String data) {
        if (data == null) {
            throw new IllegalArgumentException("No friend check data");
        }
        String[] fields = data.split("\\|", -1);
        if (fields.length != 4) {
            throw new IllegalArgumentException("Friend check data has " + fields.length + " fields, not 4");
        }
        return new FacebookQueryData(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), fields[2], fields[3]);
    }
}
