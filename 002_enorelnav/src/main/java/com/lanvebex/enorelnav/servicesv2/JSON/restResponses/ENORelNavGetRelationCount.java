/*
 * A plain holder for one relation count entry with a count, an id, a source, a direction and a
 * name. Setters fill it, and the relation count response reads it when it serializes its list.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.restResponses;

public class ENORelNavGetRelationCount
{
    /**
     * An Integer rather than an int, so an unset count stays null. The response skips entries
     * whose count is null or not positive.
     */
    private Integer _count;
    private String _id;
    private String _source;
    private String _direction;
    private String _name;
    

    public ENORelNavGetRelationCount()
    {
        super();
    }

    public Integer getCount()
    {
        return _count;
    }

    public void setCount(Integer count)
    {
        this._count = count;
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        this._id = id;
    }

    public String getSource()
    {
        return _source;
    }

    public void setSource(String source)
    {
        this._source = source;
    }

    public String getDirection()
    {
        return _direction;
    }

    public void setDirection(String direction)
    {
        this._direction = direction;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }
}
