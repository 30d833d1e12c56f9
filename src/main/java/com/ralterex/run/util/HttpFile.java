/*
 * Wraps bytes to upload as a multipart file part. The factories give each instance a random name
 * built from Math.random, with an extension for its kind (jpeg, aac, png, or taken from a path),
 * and store the bytes with a Context. getFileBody then writes the bytes to app-private storage
 * under that name and returns a FileBody for that file. Because of this, the Context and content
 * must be set before getFileBody is called.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class HttpFile {

    private String fileName;

    private byte[] fileContent;

    private Context context;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public static HttpFile getInstance(byte[] voidData, Context context) {
        HttpFile ht = new HttpFile();
        ht.setContext(context);
        // %f prints the random double with six decimals in the default locale, e.g. 0.123456789
        // gives "0.123457.jpeg", so two names can match.
        ht.setFileName(String.format("%f.jpeg", Math.random()));
        ht.setFileContent(voidData);
        return ht;
    }

	   /**
	    * Sets only the name, with fspath's extension; the content stays unset until setFileContent
	    * is called.
	    */
	   public static HttpFile createFile(String fspath,Context context){
	        HttpFile ht = new HttpFile();
	        ht.setContext(context);
	        ht.setFileName(String.format("%f."+getFileType(fspath), Math.random()));
	        return ht;  
	   }
	   
	    /**
	     * E.g. "dir/Photo.JPG" gives "jpg"; a null name or one without a dot gives "", leaving a
	     * name ending in a bare dot.
	     */
	    private static String getFileType(String fileName){
	        if(fileName!=null){   
	            int typeIndex = fileName.lastIndexOf("."); 
	            if(typeIndex != -1){   
	                return fileName.substring(typeIndex + 1).toLowerCase();  
	            }
	        }
	        return "";
	    }   
    public static HttpFile getInstanceForAAC(byte[] voidData, Context context) {
        HttpFile ht = new HttpFile();
        ht.setContext(context);
        ht.setFileName(String.format("%f.aac", Math.random()));
        ht.setFileContent(voidData);
        return ht;
    }

    public static HttpFile getInstance(Bitmap bitmap,Context context) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG,100,baos);
		byte[] byteArrayImage = baos.toByteArray();
		HttpFile httpfile = new HttpFile();
        httpfile.setContext(context);
		httpfile.setFileName(String.format("%f.png", Math.random()));
		httpfile.setFileContent(byteArrayImage);
    	return httpfile;
    }
    

    public ContentBody getFileBody() {

        try {
            // MODE_PRIVATE overwrites any file with the same name. A write error is
            // only printed, and a FileBody is still returned.
            FileOutputStream outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outStream.write(fileContent);
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Points at the same name inside getFilesDir, which is where openFileOutput wrote the
        // bytes.
        File fileStore = new File(context.getFilesDir(), fileName);
        return new FileBody(fileStore);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
