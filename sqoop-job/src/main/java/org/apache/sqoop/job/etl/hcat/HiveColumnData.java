/*
 * Carries the result of a schema lookup: data holds the column JSON array, or null on failure, and
 * eMeassage holds the error text, left null on success.
 */
package org.apache.sqoop.job.etl.hcat;

import org.json.simple.JSONArray;

public class HiveColumnData {
    private JSONArray data;
    private String eMeassage;
    
    public JSONArray getData() {
        return data;
    }
    public void setData(JSONArray data) {
        this.data = data;
    }
    public String geteMeassage() {
        return eMeassage;
    }
    public void seteMeassage(String eMeassage) {
        this.eMeassage = eMeassage;
    }
}
