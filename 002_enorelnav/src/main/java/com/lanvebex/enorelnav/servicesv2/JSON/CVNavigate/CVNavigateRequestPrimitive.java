/*
 * Holds the settings of one navigation request primitive and turns them into a JSON object builder
 * for a request payload. Setters fill an id, optional mode, type and relation string, and a filter
 * map from filter name to a list of values. toJsonObject always writes the id, writes the three
 * strings only when they are non-empty, and writes every filter as an array. Filter values that
 * are JsonObjects are rebuilt member by member, and any other value is written as its toString
 * text.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class CVNavigateRequestPrimitive
{
    private String _primiviteSort;
    private int _id = 0 ;
    /**
     * Starts as an empty map so toJsonObject can walk it directly; passing null to setFilter would
     * make that walk throw.
     */
    private Map<String,List<Object>>    _filter = new HashMap<String, List<Object>>();
    private String _mode;
    private String _type;
    private String _navigateRelRel;

    public CVNavigateRequestPrimitive()
    {
        super();
    }

    public String getPrimitiveSort()
    {
        return _primiviteSort;
    }

    public void setPrimitiveSort(String primitiveSort)
    {
        this._primiviteSort = primitiveSort;
    }


    public int getId()
    {
        return _id;
    }


    public void setId(int id)
    {
        this._id = id;
    }


    public Map<String,List<Object>> getFilter()
    {
        return _filter;
    }


    public void setFilter(Map<String,List<Object>> filter)
    {
        this._filter = filter;
    }


    public String getMode()
    {
        return _mode;
    }


    public void setMode(String mode)
    {
        this._mode = mode;
    }


    public String getType()
    {
        return _type;
    }


    public void setType(String type)
    {
        this._type = type;
    }

    public String getNavigateRelRel()
    {
        return _navigateRelRel;
    }

    public void setNavigateRelRel(String navigateRelRel)
    {
        _navigateRelRel = navigateRelRel;
    }

    /**
     * Returns the builder unbuilt so a caller can add more members or nest it in a larger request.
     * "id" is always present and is 0 when it was never set.
     */
    public JsonObjectBuilder toJsonObject()
    {
        JsonObjectBuilder result = Json.createObjectBuilder();

        result.add("id", this._id);
        if (this._mode != null && !this._mode.isEmpty())
            result.add("mode", this._mode);
        if (this._type != null && !this._type.isEmpty())
            result.add("type", this._type);
        if (this._navigateRelRel != null && !this._navigateRelRel.isEmpty())
            result.add("navigate_rel_rel", this._navigateRelRel);
        JsonObjectBuilder filters = Json.createObjectBuilder();
        // Example: a filter map {"type": ["A", {"k":"v"}]} gives "filter": {"type": ["A",
        // {"k":"v"}]}, and an empty map still gives "filter": {}.
        for (String filter : this._filter.keySet()) {
            List<Object> list = this._filter.get(filter);
            JsonArrayBuilder values = Json.createArrayBuilder();
            for (Object value : list) {
                if (value instanceof JsonObject) {
                    JsonObjectBuilder value2 = Json.createObjectBuilder();
                    JsonObject jobject = (JsonObject)value;
                    // Each member is read with getString, which throws ClassCastException for a
                    // member whose value is not a JSON string, so these objects must hold only
                    // string values.
                    for (String key : jobject.keySet()) {
                        value2.add(key, jobject.getString(key));
                    }
                    values.add(value2);
                } else {
                    values.add(value.toString());
                }
            }
            filters.add(filter, values);
        }
        result.add("filter", filters);

        return result;
    }
}
