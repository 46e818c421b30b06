/*
 * Turns the JSON array of a store search answer into Store objects, one per element and in array
 * order. parse hands each element to parseStore, which copies the plain fields and then builds the
 * nested parts: the location, the hours keyed by weekday, the products, the employees and the
 * employee wait times keyed by employee id. Keys read with optString are optional, but every get*
 * key is required, so one store that lacks any of them makes the whole parse throw and no list is
 * returned.
 */
package app.branding;

import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the stores of a store search answer. */
public final class StoreParser {
    /**
     * An element that is not an object, or a store that fails to parse, aborts the whole call
     * instead of being skipped.
     */
    public final List<Store> parse(JSONArray json) throws JSONException, ParseException {
        int length = json.length();
        List<Store> stores = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            stores.add(parseStore(json.getJSONObject(i)));
        }
        return stores;
    }

    /**
     * A missing or mistyped key read with get* throws JSONException; a key read with optString
     * becomes an empty string when absent.
     */
    private Store parseStore(JSONObject json) throws JSONException, ParseException {
        Store store = new Store();
        // The id sits two objects deep, so {"objectId":{"idSnapshot":{"id":42}}} gives 42; a
        // missing level throws from getObjectAtPath.
        store.setId(ConfigUtils.getObjectAtPath(json, "objectId.idSnapshot").getLong("id"));
        store.setName(json.optString("name"));
        store.setBrandName(json.optString("brandName"));
        store.setNumber(json.optString("number"));
        store.setStreet(json.optString("street"));
        store.setStreet2(json.optString("street2"));
        store.setCity(json.optString("city"));
        store.setState(json.optString("state"));
        store.setZipCode(json.optString("zipCode"));
        store.setPhone(json.optString("phone"));
        store.setFax(json.optString("fax"));
        store.setProximity(json.optString("proximity"));
        store.setWaitTime(json.getInt("waitTime"));
        store.setQueueLength(json.getInt("queueLength"));
        store.setMaxWait(json.getInt("maxWait"));
        store.setLowWait(json.getInt("lowWait"));
        store.setHighWait(json.getInt("highWait"));
        store.setWaitBucket(json.getInt("waitBucket"));
        store.setMaxEstimate(json.getInt("maxEstimate"));
        store.setWaitLevel(json.getInt("waitLevel"));
        store.setDisabled(json.getBoolean("disabled"));
        store.setLocked(json.getBoolean("locked"));
        store.setHidden(json.getBoolean("hidden"));
        store.setVisible(json.getBoolean("visible"));
        store.setPublished(json.getBoolean("published"));
        store.setHasDetails(json.getBoolean("hasDetails"));
        store.setHasDate(json.getBoolean("hasDate"));
        store.setAcceptsWalkIns(json.getBoolean("acceptsWalkIns"));
        store.setAcceptsOnline(json.getBoolean("acceptsOnline"));
        store.setReservable(json.getBoolean("reservable"));
        store.setTemporarilyClosed(json.getBoolean("temporarilyClosed"));
        store.setUseCustomFields(json.getBoolean("useCustomFields"));
        // An absent date reads as an empty string, which parseDate turns into null, as it does
        // text not in the server's format.
        store.setDate(ConfigUtils.parseDate(json.optString("date")));
        store.setTranslations(json.optJSONObject("translations"));
        store.setRawFormFields(json.getJSONArray("formFields"));

        JSONObject location = json.getJSONObject("location");
        store.setLocation(new LatLng(location.getDouble("latitude"), location.getDouble("longitude")));

        // The seven days of hours, by ISO weekday (Monday = 1, Sunday = 7)
        JSONArray jsonHours = json.getJSONArray("hours");
        // Days missing from the array get no entry, and a repeated weekday replaces the earlier
        // one.
        SparseArray hours = new SparseArray(7);
        for (int i = 0; i < jsonHours.length(); i++) {
            JSONObject day = jsonHours.getJSONObject(i);
            int weekday = day.getInt("weekday");
            // The second range is optional, so a day with one range gets empty strings for its
            // second open and close times.
            hours.put(weekday, new OpenHours(day.getString("openTime"), day.getString("closeTime"), weekday,
                    day.optString("secondOpenTime"), day.optString("secondCloseTime")));
        }
        store.setHours(hours);

        JSONArray jsonProducts = json.getJSONArray("products");
        List products = new ArrayList(jsonProducts.length());
        for (int i = 0; i < jsonProducts.length(); i++) {
            products.add(Product.Companion.fromJson(jsonProducts.getJSONObject(i)));
        }
        store.setProducts(products);

        JSONArray jsonEmployees = json.getJSONArray("employees");
        List employees = new ArrayList(jsonEmployees.length());
        for (int i = 0; i < jsonEmployees.length(); i++) {
            employees.add(Booking.FACTORY.fromJson(jsonEmployees.getJSONObject(i)));
        }
        store.setEmployees(employees);

        // Employee wait times in minutes, keyed by employee id
        JSONObject jsonWaitTimes = json.getJSONObject("employeeWaitTimes");
        LongSparseArray waitTimes = new LongSparseArray(jsonWaitTimes.length());
        Iterator<String> keys = jsonWaitTimes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON object keys are strings, so each is parsed back to a long: "17" with value 5
            // stores 5 for employee 17, and a non-numeric key throws NumberFormatException.
            waitTimes.put(Long.parseLong(key), jsonWaitTimes.getInt(key));
        }
        store.setEmployeeWaitTimes(waitTimes);
        return store;
    }
}
