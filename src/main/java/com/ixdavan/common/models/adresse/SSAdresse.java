/*
 * Holds one address record and converts it to and from an org.json JSONObject keyed by the
 * KEY_ADRESSE_* constants. Both constructors call init first, so each String field starts as ""
 * and each numeric field starts at 0. The JSON constructor then reads every key through
 * SSJSONUtils. toJSON writes the same seventeen keys back through SSJSONUtils.setValue, so a key
 * added on one side must also be added on the other to survive a round trip. Getters and setters
 * give direct access to each field, and the nested comparator orders addresses by description.
 */
package com.ixdavan.common.models.adresse;

import com.ixdavan.common.utils.SSJSONUtils;

import java.util.Comparator;

import org.json.JSONObject;

public class SSAdresse {

    /**
     * Keys shared by the JSON constructor and toJSON. Renaming one changes both the key that is
     * read and the key that is written.
     */
    private static final String KEY_ADRESSE_ID = "id_address";
    private static final String KEY_ADRESSE_ALIAS = "alias";
    private static final String KEY_ADRESSE_TYPE = "type";
    private static final String KEY_ADRESSE_DESCRIPTION = "description";
    private static final String KEY_ADRESSE_DATA = "data";
    private static final String KEY_ADRESSE_LATITUDE = "latitude";
    private static final String KEY_ADRESSE_LONGITUDE = "longitude";
    private static final String KEY_ADRESSE_DELETED = "deleted";
    private static final String KEY_ADRESSE_ID_POSTCODE = "id_postcode";
    private static final String KEY_ADRESSE_POSTCODE = "postcode";
    private static final String KEY_ADRESSE_CITY = "city";
    private static final String KEY_ADRESSE_STREET = "street";
    private static final String KEY_ADRESSE_NUMBER = "number";
    private static final String KEY_ADRESSE_ID_DISTRICT = "id_district";
    private static final String KEY_ADRESSE_ID_COUNTRY = "id_country";
    private static final String KEY_ADRESSE_LIKE = "like";
    private static final String KEY_ADRESSE_PLACE_ID = "place_id";

    private String id;
    private String alias;
    private int type;
    private String description;
    private String data;
    /**
     * Latitude and longitude are boxed Doubles. init sets them to 0.0, but a setter can store
     * null, and toJSON unboxes both, so they must be non-null when toJSON runs.
     */
    private Double latitude;
    private Double longitude;
    private int deleted;
    private String idPostCode;
    private String postCode;
    private String city;
    private String street;
    private String number;
    private String idDistrict;
    private String idCountry;
    private String like;
    private String placeId;

    /**
     * Empty address holding only the init defaults, to be filled later through the setters.
     */
    public SSAdresse() {
        this.init();
    }

    /**
     * Copies each listed key from jo, and any other key in jo is ignored. Every field is
     * overwritten by the helper's result, so SSJSONUtils alone decides what a missing or mistyped
     * key produces.
     */
    public SSAdresse(JSONObject jo) {
        this.init();

        this.id = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_ID);
        this.alias = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_ALIAS);
        // type and deleted are read as ints through getIntValue, unlike the id fields, which are
        // read as strings.
        this.type = SSJSONUtils.getIntValue(jo, KEY_ADRESSE_TYPE);
        this.description = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_DESCRIPTION);
        this.data = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_DATA);
        this.latitude = SSJSONUtils.getDoubleValue(jo, KEY_ADRESSE_LATITUDE);
        this.longitude = SSJSONUtils.getDoubleValue(jo, KEY_ADRESSE_LONGITUDE);
        this.deleted = SSJSONUtils.getIntValue(jo, KEY_ADRESSE_DELETED);
        this.idPostCode = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_ID_POSTCODE);
        this.postCode = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_POSTCODE);
        this.city = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_CITY);
        this.street = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_STREET);
        this.number = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_NUMBER);
        this.idDistrict = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_ID_DISTRICT);
        this.idCountry = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_ID_COUNTRY);
        this.like = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_LIKE);
        this.placeId = SSJSONUtils.getStringValue(jo, KEY_ADRESSE_PLACE_ID);
    }

    /**
     * Sets all seventeen fields to neutral defaults. The no-argument constructor relies on this
     * call alone, so without it the String fields and both Doubles would be null.
     */
    private void init() {
        this.id = "";
        this.alias = "";
        this.type = 0;
        this.description = "";
        this.data = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.deleted = 0;
        this.idPostCode = "";
        this.postCode = "";
        this.city = "";
        this.street = "";
        this.number = "";
        this.idDistrict = "";
        this.idCountry = "";
        this.like = "";
        this.placeId = "";
    }

    /**
     * Builds a new JSONObject on every call and fills it through the getters, so later changes to
     * this object never reach a JSONObject already returned.
     */
    public JSONObject toJSON() {

        final JSONObject ret = new JSONObject();

        SSJSONUtils.setValue(ret, KEY_ADRESSE_ID, this.getId());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_ALIAS, this.getAlias());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_TYPE, this.getType());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_DESCRIPTION, this.getDescription());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_DATA, this.getData());
        // doubleValue() unboxes the coordinate, so a null latitude or longitude throws
        // NullPointerException here.
        SSJSONUtils.setValue(ret, KEY_ADRESSE_LATITUDE, this.getLatitude().doubleValue());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_LONGITUDE, this.getLongitude().doubleValue());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_DELETED, this.getDeleted());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_ID_POSTCODE, this.getIdPostCode());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_POSTCODE, this.getPostCode());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_CITY, this.getCity());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_STREET, this.getStreet());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_NUMBER, this.getNumber());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_ID_DISTRICT, this.getIdDistrict());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_ID_COUNTRY, this.getIdCountry());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_LIKE, this.getLike());
        SSJSONUtils.setValue(ret, KEY_ADRESSE_PLACE_ID, this.getPlaceId());

        return ret;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getIdPostCode() {
        return idPostCode;
    }

    public void setIdPostCode(String idPostCode) {
        this.idPostCode = idPostCode;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIdDistrict() {
        return idDistrict;
    }

    public void setIdDistrict(String idDistrict) {
        this.idDistrict = idDistrict;
    }

    public String getIdCountry() {
        return idCountry;
    }

    public void setIdCountry(String idCountry) {
        this.idCountry = idCountry;
    }

    public String getLike() {
        return like;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     * Orders addresses by their description text, for use with sorting methods that take a
     * Comparator.
     */
    public static class SSAdresseDescriptionComparator implements Comparator<SSAdresse> {
        @Override
        public int compare(final SSAdresse p1, final SSAdresse p2) {

            // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zoo" sorts
            // before "apple" because Z is 90 and a is 97. A null description on either side throws
            // NullPointerException.
            return p1.getDescription().compareTo(p2.getDescription());
        }
    }
}
