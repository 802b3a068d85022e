/*
 * Holds the update details read from an XML document: version code, minimum supported version,
 * download URL and version notes. parse walks the document with an Android pull parser, creates an
 * Update at the app_android start tag and fills it from later child tags, returning null when that
 * tag never appears.
 */
package com.mirarex.pbandroid.domain;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

/**
 * 应用程序更新实体类<br>
 */
public class Update implements Serializable {
	
	public static final String UTF8 = "UTF-8";
	public static final String NODE_ROOT = "oschina";
	
	private String versionCode;
	private String minSupportedVersion;
	private String downloadUrl;
	private String versionNotes;
	
	public String getVersionNotes() {
		return versionNotes;
	}

	public void setVersionNotes(String versionNotes) {
		this.versionNotes = versionNotes;
	}

	public String getMinSupportedVersion() {
		return minSupportedVersion;
	}

	public void setMinSupportedVersion(String minSupportedVersion) {
		this.minSupportedVersion = minSupportedVersion;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * 解析xml获取信息
	 * @param inStream
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
	public static Update parse(InputStream inStream) throws IOException, Exception
	{
		// Stays null until an app_android tag is seen; tags before it are skipped, and a second
		// app_android tag replaces the object built so far.
		Update update = null;
		
		//获得XmlPullParser解析器  
		XmlPullParser xmlPullParser = Xml.newPullParser(); 					                               
		try  
		{  
			xmlPullParser.setInput(inStream,UTF8);  
	        //获得解析到的事件类别，这里有开始文档，结束文档，开始标签，结束标签，文本等等事件。  
	        int evtType = xmlPullParser.getEventType();  
            //一直循环，直到文档结束   
			while(evtType != XmlPullParser.END_DOCUMENT) 
			{ 
				// getName is null for text and document events, but it is only dereferenced in the
				// START_TAG case.
				String nodeName=xmlPullParser.getName();
				switch(evtType){
					case XmlPullParser.START_TAG: 
						if (nodeName.equalsIgnoreCase("app_android")) 
							update = new Update();
						else if(update != null){
							if (nodeName.equalsIgnoreCase("version")) {
								// nextText consumes the element text and moves to its end tag, so
								// next() then continues after that element.
								update.setVersionCode(xmlPullParser.nextText());
							} else if (nodeName.equalsIgnoreCase("minSupportedVersion")) {
								update.setMinSupportedVersion(xmlPullParser.nextText());
							} else if (nodeName.equalsIgnoreCase("url")) {  
								update.setDownloadUrl(xmlPullParser.nextText());
							} else if(nodeName.equalsIgnoreCase("versionNotes")){
								update.setVersionNotes(xmlPullParser.nextText());
							}
						}							
						break;  
					case XmlPullParser.END_TAG:  
						break;
				}
	            //如果xml没有结束，则导航到下一个节点  
				evtType = xmlPullParser.next();  
			}
		}  
		catch(Exception e)  
		{  
		    // Rethrows the parse or read failure unchanged; the finally block closes the stream on
		    // both paths.
		    throw e;
		}  
		finally
		{  
		    //关闭输入流  
			inStream.close();
		}		
		
		return update;  
	} 
}
