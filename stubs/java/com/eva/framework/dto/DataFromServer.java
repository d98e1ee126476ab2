// Stand-in for the UI helper library the app uses: the result of a server call.
package com.eva.framework.dto;

import java.io.Serializable;

public class DataFromServer implements Serializable
{
	private boolean success = false;
	private Object returnValue = null;

	public static DataFromServer createDefaultFailed()
	{
		return new DataFromServer().setSuccess(false);
	}

	public boolean isSuccess()
	{
		return success;
	}

	public DataFromServer setSuccess(boolean success)
	{
		this.success = success;
		return this;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
	}
}
