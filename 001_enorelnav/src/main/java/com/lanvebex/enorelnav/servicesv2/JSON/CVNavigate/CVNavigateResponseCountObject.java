/*
 * Holds one boxed count, which is null until setCount is called.
 */
package com.lanvebex.enorelnav.servicesv2.JSON.CVNavigate;

public class CVNavigateResponseCountObject
{
    private Integer _count;
    
	public Integer getCount()
	{
		return _count;
	}
	public void setCount(Integer count)
	{
		_count = count;
	}
}
