// Stand-in for the UI helper library the app uses: resource ids looked up by name.
package com.eva.android;

public class HelloR
{
	private String rClassPath = null;

	public void setDefaultRClassPath(String rClassPackage)
	{
		this.rClassPath = rClassPackage;
	}

	/** The id of the drawable of that name in the R class set above; throws when there is none. */
	public int drawable(String name) throws Exception
	{
		return Class.forName(rClassPath + ".R$drawable").getField(name).getInt(null);
	}
}
