/*
 * Builds the address tree in one streaming pass over pull-parser events. Every start tag is read
 * for its name and code attributes. A country tag fills the root, and each province, city or
 * county is appended to the most recent province or city seen, so the tree follows document order
 * rather than the XML nesting. End tags are ignored, and the input stream is always closed.
 */
package com.mirarex.pbandroid.helper;

import android.util.Xml;

import com.mirarex.pbandroid.domain.City;
import com.mirarex.pbandroid.domain.Country;
import com.mirarex.pbandroid.domain.County;
import com.mirarex.pbandroid.domain.Province;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 读取地区文件 country_province_city_county.xml：
 * country(name, code) > province > city > county，每项有 name 和 code
 */
public class AddressUtils {

    public Country getCountry(InputStream inputStream) throws IOException {
        Country country = new Country();
        // These hold the latest province and city; a city before any province, or a county before
        // any city, would find them still null.
        Province province = null;
        City city = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // A missing attribute gives null, which is then stored as the name or code.
                    String name = parser.getAttributeValue(null, "name");
                    String code = parser.getAttributeValue(null, "code");
                    if ("country".equals(tag)) {
                        country.setName(name);
                        country.setCode(code);
                    } else if ("province".equals(tag)) {
                        province = new Province();
                        province.setName(name);
                        province.setCode(code);
                        country.getProvinces().add(province);
                    } else if ("city".equals(tag)) {
                        city = new City();
                        city.setName(name);
                        city.setCode(code);
                        province.getCities().add(city);
                    } else if ("county".equals(tag)) {
                        County county = new County();
                        county.setName(name);
                        county.setCode(code);
                        city.getCounties().add(county);
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse errors are reported as an IOException that carries only the message text.
            throw new IOException(e.getMessage());
        } finally {
            inputStream.close();
        }
        return country;
    }
}
