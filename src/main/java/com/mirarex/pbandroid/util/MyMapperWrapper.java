/*
 * Plugs into XStream's mapper chain to translate member names between camelCase Java fields and
 * XML elements that start with a capital letter. Null, empty and "xmlns" names pass through
 * unchanged in both directions.
 */
package com.mirarex.pbandroid.util;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class MyMapperWrapper extends MapperWrapper {  
      
    public MyMapperWrapper(Mapper wrapped) {  
        super(wrapped);  
    }  
  
    /**
     * 序列化为XML时将成员名首字母大写
     * eg:productId和specId序列化为ProductId和SpecId
     * */
    @Override  
    public String serializedMember(Class type, String memberName) {
        // Upper-cases only the first character, e.g. productId becomes ProductId, and passes the
        // result to the wrapped mapper.
        memberName = memberName == null || memberName.isEmpty() || "xmlns".equals(memberName) ? memberName : memberName.substring(0,1).toUpperCase()+memberName.substring(1);
        return super.serializedMember(type, memberName);
    }
  
      /**
      * 将xml传进来的字符串变成POJO的成员名
      * eg:将ProductId和SpecId反序列化为productId和specId
      * */
    
    @Override  
    public String realMember(Class type, String serialized) {
        // Reverses the mapping, e.g. SpecId becomes specId. A blank name made only of spaces is
        // also passed through unchanged.
        serialized = serialized == null || serialized.trim().isEmpty() || "xmlns".equals(serialized) ? serialized : serialized.substring(0,1).toLowerCase()+serialized.substring(1);
        return super.realMember(type, serialized);
    }  
  
}
