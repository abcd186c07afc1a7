// Stand-in for the host platform: business applications; an application's id is its number here.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
