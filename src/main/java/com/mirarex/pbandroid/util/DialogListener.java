package com.mirarex.pbandroid.util;

/**
 * dialog回调函数
 */
public interface DialogListener {
    /**
     *输入地址
     */
    public void setAddress(String name,String province,String city,String district,String zipCode,String phone);
}
