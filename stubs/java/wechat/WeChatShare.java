/*
 * Stand-in for the WeChat app's "share a web page" (a host app this machine lacks). It takes a
 * share as WxShareUtils hands it over, keeps it as the last shared page, and answers whether the
 * share was taken (it needs an app id, a scene of 0 chat or 1 moments, and a page url).
 */
package wechat;

public class WeChatShare
{
	public static class WebPage
	{
		public final String appId;
		public final int scene;
		public final String url;
		public final String title;
		public final String description;
		public final byte[] thumbJpeg;

		public WebPage(String appId, int scene, String url, String title, String description, byte[] thumbJpeg)
		{
			this.appId = appId;
			this.scene = scene;
			this.url = url;
			this.title = title;
			this.description = description;
			this.thumbJpeg = thumbJpeg;
		}
	}

	private static WebPage lastShared = null;

	public static synchronized boolean share(WebPage page)
	{
		if(page.appId == null || page.appId.isEmpty() || page.url == null || page.url.isEmpty()
				|| (page.scene != 0 && page.scene != 1))
			return false;
		lastShared = page;
		return true;
	}

	public static synchronized WebPage getLastShared()
	{
		return lastShared;
	}
}
