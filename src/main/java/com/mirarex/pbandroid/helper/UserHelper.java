/*
 * Supplies a fixed user name and password as constant strings.
 */
package com.mirarex.pbandroid.helper;

public class UserHelper {
    
    public String getUserName() {
        return "android";
    }
    
    public String getPassword() {
        return "YOUR_PASSWORD";
    }
}
