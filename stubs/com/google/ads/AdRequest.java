// Stand-in for the Google AdMob SDK (com.google.ads), which no registry serves.
// Only what com.rendador.ads.AdMobAdapter calls.
package com.google.ads;

/**
 * The targeting data of one ad request: birthday, gender and test mode.
 */
public class AdRequest {

    public enum Gender {
        MALE, FEMALE
    }

    /** Why no ad came back. */
    public enum ErrorCode {
        INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }

    private String birthday;
    private Gender gender;
    private boolean testing;

    /**
     * @param birthday YYYYMMDD
     */
    public AdRequest setBirthday(String birthday) {
        this.birthday = birthday;
        return this;
    }

    public AdRequest setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public AdRequest setTesting(boolean testing) {
        this.testing = testing;
        return this;
    }
}
