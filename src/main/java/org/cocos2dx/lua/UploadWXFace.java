/*
 * Fetches a user's face image and re-uploads it to a given server, all synchronously inside one
 * static method, so the calling thread blocks on both network round trips. The image URL comes
 * from WXEntryActivity.getUserFaceUrl, the bytes are streamed to a temporary file on external
 * storage, and only a download whose size matches the declared length is renamed to wxface.jpg.
 * That file is then sent as a multipart POST, and only a reply of exactly "success" makes it post
 * a message to AppActivity's handler.
 */
package org.cocos2dx.lua;

import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.luckyhanda.qqsdz.wxapi.WXEntryActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

 public class  UploadWXFace { 
	 private static final String TAG = "UploadWXFace";
	 /**
	  * Returns nothing: success is reported only through the handler message, and every failure
	  * path ends silently after logging or deleting files.
	  */
	 public static void startUpload(String openid,String at,String upload_url,String faceid)
	 {
		 String faceurl = WXEntryActivity.getUserFaceUrl(at,openid);
		 // 请求头像URL
		 if(faceurl.length()>0)
		 {
			 long contentLength = 0;
 		     String sdCardDir =  Environment.getExternalStorageDirectory().toString();
			 AndroidHttpClient  android_Http_Client = AndroidHttpClient.newInstance("Android");
			 HttpGet get = new HttpGet(faceurl);
			 // Data lands under a temporary name first, so a partial download never appears as
			 // wxface.jpg.
			 File file = new File(sdCardDir + "/wxface.tmp");
			 try {
			     HttpResponse response = android_Http_Client.execute(get);
			     final int statusCode = response.getStatusLine().getStatusCode();
			     // A non-200 status leaves no file behind, which makes the size check further down
			     // fail.
			     if (statusCode != HttpStatus.SC_OK) {
			         file.delete();
			     }
			     else
			     {
				     HttpEntity entity = response.getEntity();
				     if (entity != null) 
				     {
				    	
				         InputStream getIn = null;
				         FileOutputStream outputStream = null;
				         // The size check later compares the written file against this value, so a
				         // response without a length header (negative value) counts as failed.
				         contentLength = entity.getContentLength();
				         try 
				         {
				           getIn = entity.getContent();
				           outputStream = new FileOutputStream(file);  
				           int readLen = -1;
				           byte[] buffer = new byte[1024];
				           while ((readLen = getIn.read(buffer)) != -1) 
				           {
							  outputStream.write(buffer, 0, readLen);
						   }
				           outputStream.flush();
				           outputStream.close();
				         } 
				         catch (Exception e) 
				         {
						    // A copy error discards the partial file.
						    if (outputStream != null)
						    {
						      outputStream.close();
						    }
						    file.delete();
						 } 
				         finally 
				         {
				           if (getIn != null) 
				           {
				             getIn.close();
				           }
				           // Consuming the entity releases the connection before the client is
				           // closed below.
				           entity.consumeContent();
				         }
				     }
			     }
			   } 
			   catch (Exception e) 
			   {
			     // Any failure in the request aborts it and discards whatever was written.
			     get.abort();
			     file.delete();
			   } 
			   finally 
			   {
			     if (android_Http_Client != null) 
			     {
			     	android_Http_Client.close();
			     }
			   }
			   
			 int res = 0;
			 // For example, a declared length of 5120 with 5120 bytes on disk is renamed, while
			 // 4096 bytes on disk is deleted and sets res to 1.
			 if(file.exists() && file.length()==contentLength)
			 {
	            File newFile = new File(sdCardDir + "/wxface.jpg");
	            file.renameTo(newFile);
			 }
			 else
			 {
				 file.delete();
				 res =1;
			 }
			 
			 if(res==0)
			 {
			     String newName = faceid + ".jpg";
			     String end = "\r\n";
			     String twoHyphens = "--";
			     String boundary = "******";
			     HttpURLConnection httpCon = null;
			     DataOutputStream ds = null;
			     FileInputStream fStream = null;
			     try 
			     {
			    	    // This system property turns off HTTP keep-alive for the whole process,
			    	    // not just this connection.
			    	    System.setProperty("http.keepAlive", "false");
			    	    URL url = new URL(upload_url);					    	    
		            	httpCon  = (HttpURLConnection) url.openConnection();
		            	// Chunked mode streams the body in 128 KiB chunks instead of buffering it
		            	// to compute a length.
		            	httpCon.setChunkedStreamingMode(128 * 1024);  
			            httpCon.setDoInput(true);
			            httpCon.setDoOutput(true);
			            httpCon.setUseCaches(false);
			            httpCon.setRequestMethod("POST");
			            httpCon.setRequestProperty("Charset", "utf-8"); 
			            // The body is "--******", a part header naming field uploadedfile with
			            // filename faceid.jpg, a blank line, the file bytes, CRLF, then the
			            // closing "--******--".
			            httpCon.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			            ds = new DataOutputStream(httpCon.getOutputStream());								
						ds.writeBytes(twoHyphens + boundary + end);
						ds.writeBytes("Content-Disposition: form-data; " + "name=\"uploadedfile\"; filename=\"" + newName + "\"" + end);
						ds.writeBytes(end);	
						fStream = new FileInputStream(sdCardDir + "/wxface.jpg");   
						int bufferSize = 1024;
						byte[] buffer = new byte[bufferSize];
						int length = -1;
						while((length = fStream.read(buffer)) != -1) {   
		                   ds.write(buffer, 0, length);   
						}   
						ds.writeBytes(end);  
						ds.writeBytes(twoHyphens + boundary + twoHyphens + end);   
						fStream.close();   
						ds.flush();   
						ds.close();   
						InputStream is = httpCon.getInputStream();  
						InputStreamReader isr = new InputStreamReader(is, "utf-8"); 
						try
						{
							BufferedReader br = new BufferedReader(isr);  
							char[] buff = new char[128 * 1024];
							// Only one read call of up to 128K chars is made, and the reply must
							// equal "success" exactly, with no trailing newline, to count as
							// success.
							int endpos = br.read(buff);
							String retstr = String.valueOf(buff,0,endpos);
							is.close();
							if(retstr.compareTo("success")==0)
								res=0;
							else
								res=1;
						}
						catch(Exception e)
						{
							Log.e(TAG, "无法识别返回结果");
							res=1;
							is.close();
						}
			    } 
			    catch (Exception e) 
			    {
			    	e.printStackTrace();
			    	Log.e(TAG, "上传失败,发生异常");
			    	res = 1;
			    }
			    finally
			    {
			    	// These streams may already be closed on the normal path; close errors here
			    	// are ignored so that disconnect still runs.
			    	try
			    	{
			    		if (fStream != null)
			    			fStream.close();
			    		if (ds != null)
			    			ds.close();
			    	}
			    	catch (Exception e)
			    	{
			    	}
			    	if (httpCon != null)
			    		httpCon.disconnect();
			    }
			    
			    // The message is posted only on success, so code is always 0 here; the handler
			    // receives what 16 with the faceid.
			    if(res==0)
				{				    	
		        	Message msgMessage = new Message();
		        	msgMessage.what = 16;
		        	Bundle bundle = new Bundle(); 
		        	bundle.putString("faceid",faceid);
		        	bundle.putInt("code",res);
		        	msgMessage.setData(bundle);
		        	AppActivity.getHandler().sendMessage(msgMessage);
				}
			    
			 }
		 }
	 }
}
