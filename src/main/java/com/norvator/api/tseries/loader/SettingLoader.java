/*
 * Base for the peripheral setting loaders: it parses an XML stream into peripheral entries keyed
 * by device category, each holding named string properties, and reads single values from a
 * properties-format XML resource. Subclasses call loadConfigValueMap and getValue while they are
 * built, then look entries up with getPeripheralEntry, which also records the category in
 * mDeviceCategory. The subclasses' default getters read that field, so a default query depends on
 * which category was last looked up successfully.
 */
package com.norvator.api.tseries.loader;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingLoader {
	
	private static final String TAG = "TSeriesAPI" + "-" + SettingLoader.class.getSimpleName();

	//TreeMap<Category, PeripheralEntry>
	protected TreeMap<String, PeripheralEntry> mPeripheralEntrys = new TreeMap<String, PeripheralEntry>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Last category for which getPeripheralEntry found an entry; null until then, and a failed
	 * lookup does not clear it.
	 */
	protected String mDeviceCategory;

	/**
	 * One device: its category and its properties, keyed by name without regard to case.
	 */
	public class PeripheralEntry {
		public String mDeviceCategory;
		public TreeMap<String, PropItem> mPropValueMap = new TreeMap<String, PropItem>(String.CASE_INSENSITIVE_ORDER);
		
		public void addItem(PropItem item) {
			mPropValueMap.put(item.name, item);
		}
		
		/**
		 * Returns null when the property is absent.
		 */
		public String getPropValueString(String name) {
			PropItem item = mPropValueMap.get(name);
			if (item == null) {
				item = mPropValueMap.get(name.toLowerCase());
			}
			
			return ((item == null ? null : item.value));
		}
		
		/**
		 * Returns -1 for an absent property or one that is not a decimal int, so "0x1A" and "12a"
		 * both give -1, as does a stored "-1".
		 */
		public int getPropValueInt(String name) {
			PropItem item = mPropValueMap.get(name);
			if (item == null) {
				return -1;
			}
			
			int ret = -1;
			try {
				ret = Integer.parseInt(item.value);
			} catch(NumberFormatException e) {
				ret = -1;
			}
			
			return ret;
		}
	}

	public class PropItem {
		public String name;
		public String value;

		@Override
		public PropItem clone() {
			PropItem ret = new PropItem();
			ret.name = this.name;
			ret.value = this.value;
			return ret;
		}
	}
	
	protected SettingLoader() {
	};
	
	/**
	 * Lookup ignores case, so "Scanner" finds an entry stored under "SCANNER". A null or unknown
	 * category returns null without touching mDeviceCategory.
	 */
	public PeripheralEntry getPeripheralEntry(String category) {
		if (category == null) return null;
		
		PeripheralEntry entry = mPeripheralEntrys.get(category);
		if (entry == null) {
			return null;
		}
		
		mDeviceCategory = category;
		return entry;
	}
	
	/**
	 * Returns the map's live key view in case-insensitive order, so entries loaded later show up
	 * through it.
	 */
	public Set<String> getAllDeviceCategory() {
		return mPeripheralEntrys.keySet();
	}
	
	/**
	 * Loads the resource anew on each call with Properties.loadFromXML. An unreadable resource
	 * yields the empty string, while a missing key yields null.
	 */
	protected String getValue(String xml, String name) {
		Properties props = new Properties();
		
		String value = "";
		try {
			InputStream in = getClass().getClassLoader().getResourceAsStream(xml);
			props.loadFromXML(in);
			value = props.getProperty(name);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			value = "";
		}
		
		return value;
	}
	
	/**
	 * Reads only the root's direct children whose names start with PeripheralEntry. Inside each, a
	 * device element supplies the category attribute and each prop element a name and a value
	 * attribute; missing attributes stay null. Entries merge into any already loaded, and a
	 * repeated category replaces the earlier entry. Returns false on any parse error, keeping the
	 * entries stored before it.
	 */
	protected boolean loadConfigValueMap(InputStream is) {
		
		boolean result = true;

		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(is);

			Element root = doc.getDocumentElement();
			NodeList workerList = root.getChildNodes();

			for (int i = 0; i < workerList.getLength(); i++) {
				Node worker = workerList.item(i);
				if (worker.getNodeType() == Node.ELEMENT_NODE) {
					
					String str = worker.getNodeName();
					if(!str.startsWith("PeripheralEntry"))
						continue;
					
					NodeList propList = worker.getChildNodes();
					
					PeripheralEntry entry = new PeripheralEntry();
					for (int j = 0; j < propList.getLength(); j++) {
						Node prop = propList.item(j);
						if (prop.getNodeType() == Node.ELEMENT_NODE) {
							
							str = prop.getNodeName();
							NamedNodeMap attrs = prop.getAttributes();
							if (str.startsWith("device")) {
								Node attr = attrs.getNamedItem("category");
								if (attr != null) {
									entry.mDeviceCategory = attr.getNodeValue();
								}
							} else if (str.startsWith("prop")) {
								PropItem item = new PropItem();
								
								Node attr = attrs.getNamedItem("name");
								if (attr != null) {
									item.name = attr.getNodeValue();
								}
								
								attr = attrs.getNamedItem("value");
								if (attr != null) {
									item.value = attr.getNodeValue();
								}
								
								entry.addItem(item);
							}
						}
					}
					
					// An entry without a category gives a null key, which the case-insensitive
					// comparator cannot compare, so the put throws and the parse ends with false.
					mPeripheralEntrys.put(entry.mDeviceCategory, entry);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error:", e);
			result = false;
		}

		return result;
	}
}
