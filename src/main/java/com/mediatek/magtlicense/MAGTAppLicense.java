/*
 * Offers license lookup calls whose instance methods each return an empty string. The static
 * requestDeviceId returns field a of the shared instance.
 */
package com.mediatek.magtlicense;

public class MAGTAppLicense {

    public MAGTAppLicense() {
    }
    public static String requestDeviceId() {
        return instance.a;
    }
    public static final b instance = new b();

    public String LoadPackageData(String packageName) {

        return "";
    }

    public String getJsonPackageNameList() {
        return "";
    }

    public String requestAppLicense(String deviceId, String packageName) {
        return "";
    }
    public String searchPackage(String filter) {
        return "";
    }

}
