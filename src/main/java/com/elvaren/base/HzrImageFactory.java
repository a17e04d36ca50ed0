/*
 * Keeps images as files in the app's private file storage. save and saveWithByte write to a ".tmp"
 * file and swap it in only when it is non-empty, load decodes a file into a Bitmap, and the
 * isOverdue checks compare the file's last-modified time with a seven-day window or a given date.
 */
package com.elvaren.base;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvaren.base.tool.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class HzrImageFactory {

	private Application m_AppContext;
	/**
	 * Seven days in milliseconds, 604800000, which fits in an int.
	 */
	private static final int CACHE_TIME = 7 * 24 * 60 * 60 * 1000; // 缓存失效时间
	
	BitmapFactory.Options IMGOPTIONS;

	public HzrImageFactory(Application context)
	{
		this.m_AppContext = context;
	}
	
	public BitmapFactory.Options getImgOptions()  
    {  
		// Created lazily and shared by every caller; sample size 3 decodes at one third of each
		// dimension.
		if(IMGOPTIONS == null)  
		{  
			// decode options  
			IMGOPTIONS= new BitmapFactory.Options();   
			IMGOPTIONS.inSampleSize = 3 ;  
		}  
		return IMGOPTIONS;
    }  

	public Bitmap load(String bitmapName)
	{
		return load(bitmapName, null);
	}
	
	public Bitmap load(String bitmapName, BitmapFactory.Options options) {
		// Returns null when the file does not exist.
		if (!m_AppContext.getFileStreamPath(bitmapName).exists()) {
			return null;
		}
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = m_AppContext.openFileInput(bitmapName);
			bitmap = BitmapFactory.decodeStream(fis,null,options);
		} catch (FileNotFoundException e) {
			Misc._Logger.warn(e.toString(), e);
		} catch (OutOfMemoryError e) {
			// 内存不足时回收内存, 并以较小的采样率重试一次
			System.gc();
			// Retries once at sample size 2 only when the caller gave no options; the retry
			// carries options, so a second failure is logged rather than recursing again.
			if (options == null) {
				BitmapFactory.Options legacyOptions = new BitmapFactory.Options();
				legacyOptions.inSampleSize = 2;
				bitmap = load(bitmapName, legacyOptions);
			} else {
				Misc._Logger.error(e.toString(), e);
			}
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				Misc._Logger.warn(e.toString(), e);
			}
		}
		return bitmap;
	}
	
	public void save(String bitmapName,InputStream input) throws IOException
	{
		if(Misc.isEmpty(bitmapName))
		{
			return;
		}
		// With no input, only an existing file's modified time is refreshed, which marks it fresh
		// for isOverdue.
		if(input == null)
		{
			// 图片更新时间
			File d = m_AppContext.getFileStreamPath(bitmapName);
			// 修改上次更新时间
			if(d.exists())
			{
				d.setLastModified(System.currentTimeMillis());
			}
			return;
		}
		
		FileOutputStream fos = m_AppContext.openFileOutput(bitmapName + ".tmp", Context.MODE_PRIVATE);

		try {
		byte[] buf = new byte[1024];
        int len = 0;
        len = input.read(buf);
        // read returns -1 at end of stream, which ends the loop.
        while (len > 0)
        {
            fos.write(buf, 0, len);
            len = input.read(buf);
        }
		} finally {
		fos.close();
		input.close();
		}
		
		// 图片更新时间
		File n = m_AppContext.getFileStreamPath(bitmapName + ".tmp");
		File d = m_AppContext.getFileStreamPath(bitmapName);
		// 修改上次更新时间
		boolean rename = false;
		// A non-empty download replaces the image by deleting the old file and renaming the temp
		// file; an empty one keeps the previous image and only refreshes its time.
		if(n.length() > 0)
		{
			if(d.exists())
			{
				d.delete();
			}
			rename = n.renameTo(new File(n.getAbsolutePath().replace(".tmp", "")));
		}
		else
		{
			// 修改上次更新时间
			if(d.exists())
			{
				d.setLastModified(System.currentTimeMillis());
			}
		}
		// A temp file that was not renamed is deleted.
		if(!rename)
		{
			n.delete();
		}
		// 修改上次更新时间
		n.setLastModified(System.currentTimeMillis());
	}

	public void saveWithByte(String bitmapName,byte[] data) throws IOException
	{
		FileOutputStream fos = m_AppContext.openFileOutput(bitmapName + ".tmp", Context.MODE_PRIVATE);
		// Null data leaves the temp file empty, which takes the keep-and-touch path below.
		if(data != null)
		{
			fos.write(data, 0, data.length);
		}
		fos.close();

		// 图片更新时间
		File n = m_AppContext.getFileStreamPath(bitmapName + ".tmp");
		File d = m_AppContext.getFileStreamPath(bitmapName);
		// 修改上次更新时间
		boolean rename = false;
		if(n.length() > 0)
		{
			if(d.exists())
			{
				d.delete();
			}
			rename = n.renameTo(new File(n.getAbsolutePath().replace(".tmp", "")));
		}
		else
		{
			// 修改上次更新时间
			if(d.exists())
			{
				d.setLastModified(System.currentTimeMillis());
			}
		}
		if(!rename)
		{
			n.delete();
		}
		// 修改上次更新时间
		n.setLastModified(System.currentTimeMillis());
	}

	public boolean isOverdue(String bitmapName) {
		// Overdue when the file is absent or older than CACHE_TIME: modified eight days ago gives
		// 691200000 > 604800000, so true.
		boolean overdue = true;
		File data = m_AppContext.getFileStreamPath(bitmapName);
		if (data.exists()) {
			long delta = System.currentTimeMillis() - data.lastModified();
			if (delta <= CACHE_TIME) {
				overdue = false;
			}
		}
		return overdue;
	}
	
	public boolean isOverdue(String bitmapName, Date lastactiondate) {
		// A null date counts as overdue; otherwise the file is fresh when modified at or after
		// that date.
		if(lastactiondate == null)
		{
			return true;
		}
		boolean overdue = true;
		File data = m_AppContext.getFileStreamPath(bitmapName);
		if (data.exists()) {
			long delta = data.lastModified();
			if (delta >= lastactiondate.getTime()) {
				overdue = false;
			}
		}
		return overdue;
	}
	
	public File getFile(String bitmapName)
	{
		return m_AppContext.getFileStreamPath(bitmapName);
	}
	
	public boolean isExist(String bitmapName)
	{
		File n = m_AppContext.getFileStreamPath(bitmapName);
		return n.exists();
	}
	
}
