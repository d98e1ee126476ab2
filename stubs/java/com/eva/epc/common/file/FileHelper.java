// Stand-in for the UI helper library the app uses: file helpers.
package com.eva.epc.common.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class FileHelper
{
	public static boolean deleteFile(String path)
	{
		return path != null && new File(path).delete();
	}

	/**
	 * Downloads url over HTTP into dir. With no fileName the file is named by the server's
	 * Content-Disposition filename, else by a name made from the URL.
	 */
	public static File downloadFile(String url, String dir, String fileName) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try
		{
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			if (fileName == null || fileName.trim().length() == 0)
			{
				String cd = conn.getHeaderField("Content-Disposition");
				int i = cd == null ? -1 : cd.indexOf("filename=");
				fileName = i >= 0 ? cd.substring(i + 9).replace("\"", "").trim()
						: UUID.nameUUIDFromBytes(url.getBytes("UTF-8")).toString();
			}
			File d = new File(dir);
			d.mkdirs();
			File target = new File(d, fileName);
			File part = new File(d, fileName + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}
			finally
			{
				out.close();
				in.close();
			}
			if (!part.renameTo(target))
				throw new IOException("Cannot save " + target);
			return target;
		}
		finally
		{
			conn.disconnect();
		}
	}
}
