/*
 * Turns a SAX parse of a layout XML document into two object trees: a SensorListData of SensorData
 * entries, and a viewtabledata of viewdata entries that each hold buttondata. startElement creates
 * a fresh object for each sensor_list, sensor, view_table, view or button element and fills it
 * from that element's attributes. endElement attaches the finished sensor, button or view to its
 * current parent. The current object of each kind lives in a field, so a parent must open before
 * its children, and a later element of the same kind replaces the earlier one. After parsing,
 * getViewTableData and getSensorListDate return the results, or null when that element never
 * appeared.
 */
package com.privaria.project.flashgame4.datastore;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyHandler2 extends DefaultHandler{
	/**
	 * A sensor element must come after a sensor_list element, because endElement adds each sensor
	 * to this list without a null check.
	 */
	SensorListData mySensorListData = null;
	viewtabledata myviewtabledata;
    viewdata myviewdata;
    buttondata mybuttondata;
    SensorData mySensorData;
    String tag;
    	
	@Override
	public void startDocument() throws SAXException {}
	
	@Override
	public void endDocument() throws SAXException {}
	
	@Override
	public void startElement(String uri, String localName, String qName,	Attributes attributes) throws SAXException {
		
		
		System.out.println("qname------->"+qName);
		
		
		// Dispatch uses localName, which SAX parsers fill only when namespace processing is on;
		// qName is only printed.
		this.tag = localName;
		if (tag.equals("sensor_list"))
		{
			 System.out.println("start sensor_list");
			mySensorListData = new SensorListData();
			
			for(int i=0;i<attributes.getLength();i++)
			{
				if(attributes.getLocalName(i).equals("style")) {
					
					// Integer.valueOf throws NumberFormatException for a non-numeric value, which
					// aborts the whole parse; the same holds for every numeric attribute below.
					mySensorListData.setStyle(Integer.valueOf(attributes.getValue(i)));
					System.out.println("sensor_list  style  "+attributes.getValue(i));
				}
			}
			System.out.println("end sensor_list");
		}
		else if (tag.equals("sensor")){
			 System.out.println("start sensor");
			 mySensorData = new SensorData();
			 
			for(int i=0; i<attributes.getLength();i++)
			{
				if(attributes.getLocalName(i).equals("action")){
					mySensorData.setAction(attributes.getValue(i));
					System.out.println("sensor  action  "+attributes.getValue(i));
				} else if(attributes.getLocalName(i).equals("key")){
					mySensorData.setKey(Integer.valueOf(attributes.getValue(i)));
					System.out.println("sensor  key  "+attributes.getValue(i));
				} else if(attributes.getLocalName(i).equals("feedback")) {
					// Values other than on and off leave feedback at its default of false.
					if( attributes.getValue(i).equals("on"))
						mySensorData.setFeedback(true);
					else if(attributes.getValue(i).equals("off"))
						mySensorData.setFeedback(false);
					System.out.println("sensor  feedback  "+attributes.getValue(i));
				} 
			}
		}
		else if(tag.equals("view_table"))
         {
			 // A second view_table element replaces this object, dropping the views gathered so
			 // far.
			 myviewtabledata=new viewtabledata();  //开始一个视图表
			 
             for(int i=0;i<attributes.getLength();i++)
             {
                 if(attributes.getLocalName(i).equals("num"))
                 {
                     // num is taken from the XML as declared and is never compared with the number
                     // of views actually added.
                     myviewtabledata.num=Integer.valueOf(attributes.getValue(i));
                 }
             }

         }
         else if(tag.equals("view"))
         {
        	 myviewdata=new viewdata();	//新建一个viewdata
             for(int i=0;i<attributes.getLength();i++)
             {
                 if(attributes.getLocalName(i).equals("id"))
                 {
                     myviewdata.id=Integer.valueOf(attributes.getValue(i));
                 }
                 else if(attributes.getLocalName(i).equals("bg"))
                 {
                     myviewdata.bg=attributes.getValue(i);
                 }
                 else if (attributes.getLocalName(i).equals("orientation")){
                	 myviewdata.orientation = attributes.getValue(i);
                 }
             }
         }
         else if(tag.equals("button"))
         {
        	 mybuttondata=new buttondata();        //新建按钮
             for(int i=0;i<attributes.getLength();i++)
             {
                 if(attributes.getLocalName(i).equals("id"))
                 {
                	 mybuttondata.id=Integer.valueOf(attributes.getValue(i));
                	logout("id = "+mybuttondata.id);
                 }
                 else if(attributes.getLocalName(i).equals("x"))
                 {
                	 mybuttondata.x=Integer.valueOf(attributes.getValue(i));
                	logout("x = "+mybuttondata.x);
                 }
                 else if(attributes.getLocalName(i).equals("y"))
                 {
                	 mybuttondata.y=Integer.valueOf(attributes.getValue(i));
                	logout("y = "+mybuttondata.y);
                 }
                 else if(attributes.getLocalName(i).equals("type"))
                 {
                	mybuttondata.type=attributes.getValue(i);
                 }
                 else if(attributes.getLocalName(i).equals("width"))
                 {
                	mybuttondata.width=Integer.valueOf(attributes.getValue(i));
                	logout("width = "+mybuttondata.width);
                 }
                 else if(attributes.getLocalName(i).equals("height"))
                 {
                	mybuttondata.height=Integer.valueOf(attributes.getValue(i));
                	logout("height = "+mybuttondata.height);
                 }
                 else if(attributes.getLocalName(i).equals("bg"))
                 {
                	mybuttondata.bg=attributes.getValue(i);
                	logout("bg = "+mybuttondata.bg);
                 }
                 else if(attributes.getLocalName(i).equals("press"))
                 {
                	mybuttondata.press=attributes.getValue(i);
                	logout("press = "+mybuttondata.press);
                 }
             }  
         }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)	throws SAXException {
		
		
		this.tag= "";
     // This check is a separate if from the button/view chain, so closing a sensor also runs those
     // tests, which simply don't match.
     if (localName.equals("sensor"))
     {
    	 mySensorListData.add(mySensorData);
    	logout("add sensor to sensor_list");
     }
     // A button goes into the most recently opened view, and a view goes into the most recently
     // opened view table; without such a parent the field is null and the add throws.
     if(localName.equals("button"))
     {
    	 myviewdata.add(mybuttondata);
     }
     else if(localName.equals("view"))
     {
         myviewtabledata.add(myviewdata);
     }
     
	}
	
	/**
	 * Returns the table built from the last view_table element, or null if none was parsed.
	 */
	public viewtabledata getViewTableData(){
		return myviewtabledata;
	}
	
	@Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // DefaultHandler ignores text content, so element bodies are dropped and only attributes
        // carry data.
        super.characters(ch, start, length);
    }
  
	private void logout(String traceinfo){
		System.out.println(traceinfo);
	}

	/**
	 * Returns the list built from the last sensor_list element, or null if none was parsed.
	 */
	public SensorListData getSensorListDate(){
		return mySensorListData;
	}
}
