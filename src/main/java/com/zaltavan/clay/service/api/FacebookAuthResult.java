/*
 * Holds the result of a Facebook authentication API call, which parseJson builds from a streamed
 * JSON object. The result holds the authentication flag, member identity and profile fields, an
 * access token, and targeting data: age, gender and a list of hyper-targeting strings. Keys it
 * does not know go to the ApiMethod's commonParse. Fields missing from the JSON keep their
 * defaults, and plain getters expose them.
 */
package com.zaltavan.clay.service.api;

import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.utils.Gender;
import com.zaltavan.clay.utils.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FacebookAuthResult {
    private static final String TAG = "FacebookAuthResult";

    private static final String KEY_IS_AUTHENTICATED = "result";
    private static final String KEY_MEMBER_ID = "memberId";
    private static final String KEY_EMAIL_ID = "emailId";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_DOB = "dob";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_COUNTRY_ID = "countryId";
    private static final String KEY_STATE_ID = "stateId";
    private static final String KEY_ZIP_CODE = "zipCode";
    private static final String KEY_FACEBOOK_ACCESS_TOKEN = "accessToken";

    /**
     * Defaults stay when a key is absent: false, empty strings, age 0 and Gender.Unknown.
     */
    protected Boolean isAuthenticated = false;
    /**
     * memberId, countryId and stateId are boxed and stay null when the JSON lacks them.
     */
    protected Long memberId;
    protected String emailId = "";
    protected String password = "";
    protected String firstName = "";
    protected String lastName = "";
    protected int age = 0;
    protected String dob = "";
    protected Gender gender = Gender.Unknown;
    protected Integer countryId;
    protected Integer stateId;
    protected String zipCode = "";
    protected String accessToken = "";

    /**
     * This list is only added to, from targeting.hyperTargeting, and is never cleared.
     */
    protected ArrayList<String> hyperTargets = new ArrayList<String>();

    /**
     * Parses the JSON object from the API into a new result.
     */
    public static FacebookAuthResult parseJson(JsonParser jParser, ApiMethod method)
            throws JsonParseException, IOException, ApiMethod.ApiError {
        FacebookAuthResult ret = new FacebookAuthResult();
        String curKey;

        // Expects the parser on the response object's START_OBJECT; each pass reads a field name
        // and then moves onto its value.
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            curKey = jParser.getCurrentName();
            jParser.nextToken();
            if (KEY_IS_AUTHENTICATED.equals(curKey))
                ret.isAuthenticated = jParser.getBooleanValue();
            else if (KEY_MEMBER_ID.equals(curKey))
                ret.memberId = jParser.getLongValue();
            else if (KEY_EMAIL_ID.equals(curKey))
                ret.emailId = jParser.getText();
            else if (KEY_PASSWORD.equals(curKey))
                ret.password = jParser.getText();
            else if (KEY_FIRST_NAME.equals(curKey))
                ret.firstName = jParser.getText();
            else if (KEY_LAST_NAME.equals(curKey))
                ret.lastName = jParser.getText();
            else if (KEY_DOB.equals(curKey))
                ret.dob = jParser.getText();
            else if (KEY_GENDER.equals(curKey))
                ret.gender = getGenderByValue(jParser.getText());
            else if (KEY_COUNTRY_ID.equals(curKey))
                ret.countryId = jParser.getIntValue();
            else if (KEY_STATE_ID.equals(curKey))
                ret.stateId = jParser.getIntValue();
            else if (KEY_ZIP_CODE.equals(curKey))
                ret.zipCode = jParser.getText();
            else if (KEY_FACEBOOK_ACCESS_TOKEN.equals(curKey))
                ret.accessToken = jParser.getText();
            else if ("memberData".equals(curKey)
                    && jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                while (jParser.nextToken() != JsonToken.END_OBJECT) {
                    curKey = jParser.getCurrentName();
                    Log.v(TAG, "Found memberData key: " + curKey);
                    jParser.nextToken();
                    if ("firstName".equals(curKey))
                        ret.firstName = jParser.getText();
                }
            } else if ("targeting".equals(curKey)
                    && jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                while (jParser.nextToken() != JsonToken.END_OBJECT) {
                    curKey = jParser.getCurrentName();
                    jParser.nextToken();
                    if ("age".equals(curKey))
                        ret.age = jParser.getIntValue();
                    else if ("gender".equals(curKey))
                        ret.gender = getGenderByValue(jParser.getText());
                    else if ("hyperTargeting".equals(curKey)
                            && jParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        while (jParser.nextToken() != JsonToken.END_ARRAY) {
                            ret.hyperTargets.add(jParser.getText());
                        }
                    }
                }

                // Logged once targeting has been fully read, so these show the values in effect at
                // that point.
                Log.d(TAG, "Targeting Age: " + ret.age);
                Log.d(TAG, "Targeting Gender: " + ret.gender.name());
                Log.d(TAG, "Targeting Hyper-targeting: " + ret.hyperTargets.toString());
            } else
                method.commonParse(curKey, jParser);
        }

        return ret;
    }

    /**
     * The match is exact and case-sensitive: "male" gives Male, "female" gives Female, and
     * anything else, such as "Male", gives Unknown.
     */
    private static final Gender getGenderByValue(String genderVal) {
        return genderVal.equals("male") ? Gender.Male : genderVal.equals("female") ? Gender.Female
                : Gender.Unknown;
    }

    /**
     * Returns whether the user was authenticated by Facebook
     */
    public Boolean isAuthenticated() {
        return this.isAuthenticated;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDob() {
        return dob;
    }

    /**
     * Returns the stored list itself, so changes by the caller affect this object.
     */
    public ArrayList<String> getHyperTargets() {
        return this.hyperTargets;
    }

    public Gender getGender() {
        return this.gender;
    }

    public Integer getCountryId() {
        return countryId;
    }

    public Integer getStateId() {
        return stateId;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getMemberId() {
        return memberId;
    }

    /**
     * This is 0 unless targeting supplied an age.
     */
    public int getAge() {
        return age;
    }
}
