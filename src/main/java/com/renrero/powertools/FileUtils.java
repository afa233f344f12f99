package com.renrero.powertools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri that ACTION_GET_CONTENT hands back into a file path.
 */
public class FileUtils {

    /**
     * A file Uri, a MediaStore Uri or a documents Uri (external storage, downloads, media) gives
     * its path; anything else gives "". Never throws.
     */
    public static String getPath(Context context, Uri uri)
    {
        try
        {
            if ("file".equalsIgnoreCase(uri.getScheme()))
                return uri.getPath();

            if (DocumentsContract.isDocumentUri(context, uri))
            {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                switch (uri.getAuthority())
                {
                    case "com.android.externalstorage.documents":
                        if ("primary".equalsIgnoreCase(split[0]))
                            return Environment.getExternalStorageDirectory() + "/" + split[1];
                        return "";
                    case "com.android.providers.downloads.documents":
                        if ("raw".equals(split[0]))
                            return split[1];
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[split.length - 1])), null, null);
                    case "com.android.providers.media.documents":
                        Uri contentUri;
                        if ("image".equals(split[0]))
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        else if ("video".equals(split[0]))
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        else
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    default:
                        return "";
                }
            }

            if ("content".equalsIgnoreCase(uri.getScheme()))
                return getDataColumn(context, uri, null, null);
        }
        catch (Exception e)
        {
        }
        return "";
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        String path = "";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }
}
