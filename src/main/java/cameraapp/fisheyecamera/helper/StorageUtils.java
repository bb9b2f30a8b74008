package cameraapp.fisheyecamera.helper;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for writing image files and finding free file names.
 * 
 *
 */
public class StorageUtils
{

	public static void saveBitmap(Bitmap image, String path, boolean isPNG)
	{
		// The stream is closed on failure too. A failure is thrown on, so the caller's task reports
		// an error instead of a saved image.
		try
		{
			FileOutputStream fout = new FileOutputStream(path);
			try
			{
				// Quality 100 is passed for both formats; PNG is lossless and ignores it.
				if (!image.compress(isPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, 
						fout))
					throw new IOException("Bitmap not compressed");
				fout.flush();
			}
			finally
			{
				fout.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("StorageUtils", "Error of writing image data to folder: " + path);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			Log.e("StorageUtils", "Error of writing image data to folder: " + path);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		Log.e("TEST", "writeImageBufToStorage END");
	}

	/**
	 * Tries preName + postName + 1 up to 200 in order, e.g. "IMG", "_", ".jpg" gives "IMG_1.jpg",
	 * then "IMG_2.jpg". If all 200 are taken, it returns preName + fileExtension without checking
	 * that name.
	 */
	public static String findAvailableName(String preName, String postName, String fileExtension, String folderPath)
	{
		for (int i = 0; i < 200; i++)
		{
			String name = preName + postName + (i + 1) + fileExtension;
			if(isNameAvailable(name, folderPath))
			{
				return name;
			}
		}
		return preName + fileExtension;
	}
	
	public static void createDirectory(final String path)
	{
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdir();
		}
	}

	public static boolean isNameAvailable(final String desiredName, final String folderPath)
	{
		File folder = new File(folderPath);
		FileFilter fileFilter = new FileFilter() {
		    public boolean accept(File file) {
		        return !file.isDirectory();
		    }
		};
		Log.e("TEST", String.valueOf(folder.isDirectory()));
		File[] files = folder.listFiles(fileFilter);
		// listFiles gives null when the folder does not exist or is not a directory, so every name
		// then counts as available.
		if (files != null && files.length > 0)
		{
			for (File file : files)
			{
				// Both names are lowercased, so names that differ only in case count as taken.
				if (file.getName().toLowerCase().contentEquals(desiredName.toLowerCase()))
					return false;
			}
		}
		return true;
	}


}
